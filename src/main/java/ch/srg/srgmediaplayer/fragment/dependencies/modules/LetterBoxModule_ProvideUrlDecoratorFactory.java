package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import android.content.Context;

import ch.srg.srgmediaplayer.fragment.utils.LetterBoxUrlDecorator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory of LetterBoxModule#provideUrlDecorator, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvideUrlDecoratorFactory implements Factory<LetterBoxUrlDecorator> {
  private final LetterBoxModule module;

  private final Provider<Context> contextProvider;

  public LetterBoxModule_ProvideUrlDecoratorFactory(LetterBoxModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LetterBoxUrlDecorator get() {
    return provideUrlDecorator(module, contextProvider.get());
  }

  public static LetterBoxModule_ProvideUrlDecoratorFactory create(LetterBoxModule module, Provider<Context> contextProvider) {
    return new LetterBoxModule_ProvideUrlDecoratorFactory(module, contextProvider);
  }

  public static LetterBoxUrlDecorator provideUrlDecorator(LetterBoxModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideUrlDecorator(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
