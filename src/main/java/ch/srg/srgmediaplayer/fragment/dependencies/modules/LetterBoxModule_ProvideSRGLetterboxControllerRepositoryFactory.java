package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory of LetterBoxModule#provideSRGLetterboxControllerRepository, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvideSRGLetterboxControllerRepositoryFactory implements Factory<SRGLetterboxControllerRepository> {
  private final LetterBoxModule module;

  public LetterBoxModule_ProvideSRGLetterboxControllerRepositoryFactory(LetterBoxModule module) {
    this.module = module;
  }

  @Override
  public SRGLetterboxControllerRepository get() {
    return provideSRGLetterboxControllerRepository(module);
  }

  public static LetterBoxModule_ProvideSRGLetterboxControllerRepositoryFactory create(LetterBoxModule module) {
    return new LetterBoxModule_ProvideSRGLetterboxControllerRepositoryFactory(module);
  }

  public static SRGLetterboxControllerRepository provideSRGLetterboxControllerRepository(LetterBoxModule instance) {
    return Preconditions.checkNotNull(instance.provideSRGLetterboxControllerRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
