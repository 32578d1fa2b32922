/*
 * Supplies the OfflineFirstDataProvider that the module builds on top of an
 * SRGLetterboxMediaFetcher. The factory is created with the module and the fetcher's provider.
 * Each get first obtains a fetcher from that provider, then has the static method call the module
 * and fail on a null result.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import ch.srg.srgmediaplayer.fragment.OfflineFirstDataProvider;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory of LetterBoxModule#provideOfflineFirstDataProvider, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvideOfflineFirstDataProviderFactory implements Factory<OfflineFirstDataProvider> {
  private final LetterBoxModule module;

  private final Provider<SRGLetterboxMediaFetcher> mediaFetcherProvider;

  public LetterBoxModule_ProvideOfflineFirstDataProviderFactory(LetterBoxModule module, Provider<SRGLetterboxMediaFetcher> mediaFetcherProvider) {
    this.module = module;
    this.mediaFetcherProvider = mediaFetcherProvider;
  }

  @Override
  public OfflineFirstDataProvider get() {
    // The fetcher comes from its provider at each get, so whether it is shared or new depends on
    // how the component binds it.
    return provideOfflineFirstDataProvider(module, mediaFetcherProvider.get());
  }

  public static LetterBoxModule_ProvideOfflineFirstDataProviderFactory create(LetterBoxModule module, Provider<SRGLetterboxMediaFetcher> mediaFetcherProvider) {
    return new LetterBoxModule_ProvideOfflineFirstDataProviderFactory(module, mediaFetcherProvider);
  }

  public static OfflineFirstDataProvider provideOfflineFirstDataProvider(LetterBoxModule instance, SRGLetterboxMediaFetcher mediaFetcher) {
    // A null from the module ends in a NullPointerException carrying this message rather than a
    // null dependency.
    return Preconditions.checkNotNull(instance.provideOfflineFirstDataProvider(mediaFetcher), "Cannot return null from a non-@Nullable @Provides method");
  }
}
