/*
 * Supplies the SRGLetterboxMediaFetcher that the module assembles from three inputs: a token data
 * provider, a PerformanceReporter, and the remote media composition source. The factory keeps the
 * module and one provider for each input. Each get resolves all three and passes them to the
 * static method. That method calls the module and throws if it returns null.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import ch.srg.dataProvider.integrationlayer.data.source.remote.AkamaiTokenDataProvider;
import ch.srg.dataProvider.integrationlayer.data.source.remote.IlMediaCompositionRemoteDataSource;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory of LetterBoxModule#provideSRGLetterboxMediaFetcher, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvideSRGLetterboxMediaFetcherFactory implements Factory<SRGLetterboxMediaFetcher> {
  private final LetterBoxModule module;

  /**
   * Named with a doubled Provider suffix: it provides the AkamaiTokenDataProvider.
   */
  private final Provider<AkamaiTokenDataProvider> tokenDataProviderProvider;

  private final Provider<PerformanceReporter> performanceReporterProvider;

  private final Provider<IlMediaCompositionRemoteDataSource> ilRemoteDataSourceProvider;

  public LetterBoxModule_ProvideSRGLetterboxMediaFetcherFactory(LetterBoxModule module, Provider<AkamaiTokenDataProvider> tokenDataProviderProvider, Provider<PerformanceReporter> performanceReporterProvider, Provider<IlMediaCompositionRemoteDataSource> ilRemoteDataSourceProvider) {
    this.module = module;
    this.tokenDataProviderProvider = tokenDataProviderProvider;
    this.performanceReporterProvider = performanceReporterProvider;
    this.ilRemoteDataSourceProvider = ilRemoteDataSourceProvider;
  }

  @Override
  public SRGLetterboxMediaFetcher get() {
    // The providers are evaluated left to right: token provider, then reporter, then remote data
    // source. All three are resolved before the module builds the fetcher, so an exception from
    // any of them stops creation.
    return provideSRGLetterboxMediaFetcher(module, tokenDataProviderProvider.get(), performanceReporterProvider.get(), ilRemoteDataSourceProvider.get());
  }

  public static LetterBoxModule_ProvideSRGLetterboxMediaFetcherFactory create(LetterBoxModule module, Provider<AkamaiTokenDataProvider> tokenDataProviderProvider, Provider<PerformanceReporter> performanceReporterProvider, Provider<IlMediaCompositionRemoteDataSource> ilRemoteDataSourceProvider) {
    return new LetterBoxModule_ProvideSRGLetterboxMediaFetcherFactory(module, tokenDataProviderProvider, performanceReporterProvider, ilRemoteDataSourceProvider);
  }

  /**
   * Static so callers holding the three objects can build a fetcher without a factory instance;
   * get goes through here too, so the null check always applies.
   */
  public static SRGLetterboxMediaFetcher provideSRGLetterboxMediaFetcher(LetterBoxModule instance, AkamaiTokenDataProvider tokenDataProvider, PerformanceReporter performanceReporter, IlMediaCompositionRemoteDataSource ilRemoteDataSource) {
    // A null fetcher from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideSRGLetterboxMediaFetcher(tokenDataProvider, performanceReporter, ilRemoteDataSource), "Cannot return null from a non-@Nullable @Provides method");
  }
}
