/*
 * Exposes the module's metadata provider method as a Dagger Factory. Each get call fetches a fresh
 * Context and URL decorator from their providers and passes them, with the module, to the static
 * helper. The helper calls the module and throws a NullPointerException carrying the given message
 * if the module returns null. Nothing is cached, so every call yields a new result from the
 * module.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import android.content.Context;

import ch.srg.srgmediaplayer.fragment.utils.IlServiceMetaDataProvider;
import ch.srg.srgmediaplayer.fragment.utils.LetterBoxUrlDecorator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LetterBoxModule_ProvideIlServiceMetaDataProviderFactory implements Factory<IlServiceMetaDataProvider> {
    private LetterBoxModule module;

    private Provider<Context> contextProvider;

    private Provider<LetterBoxUrlDecorator> urlDecoratorProvider;

    public LetterBoxModule_ProvideIlServiceMetaDataProviderFactory(LetterBoxModule module, Provider<Context> contextProvider, Provider<LetterBoxUrlDecorator> urlDecoratorProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.urlDecoratorProvider = urlDecoratorProvider;
    }

    @Override
    public IlServiceMetaDataProvider get() {
        return provideIlServiceMetaDataProvider(module, contextProvider.get(), urlDecoratorProvider.get());
    }

    /**
     * Static, so code holding the module and both dependencies can build the object without a
     * factory instance.
     */
    public static IlServiceMetaDataProvider provideIlServiceMetaDataProvider(LetterBoxModule instance, Context context, LetterBoxUrlDecorator urlDecorator) {
        return Preconditions.checkNotNull(instance.provideIlServiceMetaDataProvider(context, urlDecorator),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
