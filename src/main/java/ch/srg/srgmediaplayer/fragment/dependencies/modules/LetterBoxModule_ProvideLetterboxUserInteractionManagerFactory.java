/*
 * Supplies a LetterboxUserInteractionManager built by the module from a Context. The factory is
 * created with the module and a Context provider. Each get asks that provider for a Context and
 * passes it to the static provide method, which calls the module and rejects a null result.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import android.content.Context;

import ch.srg.srgmediaplayer.service.LetterboxUserInteractionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory of LetterBoxModule#provideLetterboxUserInteractionManager, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvideLetterboxUserInteractionManagerFactory implements Factory<LetterboxUserInteractionManager> {
  private final LetterBoxModule module;

  private final Provider<Context> contextProvider;

  public LetterBoxModule_ProvideLetterboxUserInteractionManagerFactory(LetterBoxModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LetterboxUserInteractionManager get() {
    // The Context is requested here, at each get, not when the factory is built.
    return provideLetterboxUserInteractionManager(module, contextProvider.get());
  }

  public static LetterBoxModule_ProvideLetterboxUserInteractionManagerFactory create(LetterBoxModule module, Provider<Context> contextProvider) {
    return new LetterBoxModule_ProvideLetterboxUserInteractionManagerFactory(module, contextProvider);
  }

  /**
   * Static so it can be called without a factory instance; get routes through it, so every path
   * keeps the null check.
   */
  public static LetterboxUserInteractionManager provideLetterboxUserInteractionManager(LetterBoxModule instance, Context context) {
    // Preconditions.checkNotNull throws NullPointerException with this message when the module
    // returns null.
    return Preconditions.checkNotNull(instance.provideLetterboxUserInteractionManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
