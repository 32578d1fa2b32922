/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: the Dagger factory of IlMediaCompositionRemoteDataSource, in the form the first
 * commit's generated component calls it.
 */
package ch.srg.dataProvider.integrationlayer.data.source.remote;

import ch.srg.dataProvider.integrationlayer.requests.IlMediaCompositionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IlMediaCompositionRemoteDataSource_Factory implements Factory<IlMediaCompositionRemoteDataSource> {
  private final Provider<IlMediaCompositionService> serviceProvider;

  public IlMediaCompositionRemoteDataSource_Factory(Provider<IlMediaCompositionService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public IlMediaCompositionRemoteDataSource get() {
    return newInstance(serviceProvider.get());
  }

  public static IlMediaCompositionRemoteDataSource_Factory create(Provider<IlMediaCompositionService> serviceProvider) {
    return new IlMediaCompositionRemoteDataSource_Factory(serviceProvider);
  }

  public static IlMediaCompositionRemoteDataSource newInstance(IlMediaCompositionService service) {
    return new IlMediaCompositionRemoteDataSource(service);
  }
}
