/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: the Dagger factory of AkamaiTokenDataProvider, in the form the first commit's
 * generated component calls it.
 */
package ch.srg.dataProvider.integrationlayer.data.source.remote;

import ch.srg.dataProvider.integrationlayer.requests.TokenService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AkamaiTokenDataProvider_Factory implements Factory<AkamaiTokenDataProvider> {
  private final Provider<TokenService> tokenServiceProvider;

  public AkamaiTokenDataProvider_Factory(Provider<TokenService> tokenServiceProvider) {
    this.tokenServiceProvider = tokenServiceProvider;
  }

  @Override
  public AkamaiTokenDataProvider get() {
    return newInstance(tokenServiceProvider.get());
  }

  public static AkamaiTokenDataProvider_Factory create(Provider<TokenService> tokenServiceProvider) {
    return new AkamaiTokenDataProvider_Factory(tokenServiceProvider);
  }

  public static AkamaiTokenDataProvider newInstance(TokenService tokenService) {
    return new AkamaiTokenDataProvider(tokenService);
  }
}
