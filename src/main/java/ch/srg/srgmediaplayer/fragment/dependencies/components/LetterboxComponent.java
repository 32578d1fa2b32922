/*
 * Declares the letterbox dependency graph. It takes shared services from IlDataProviderComponent
 * and letterbox bindings from LetterBoxModule, fills members of three kinds of objects through
 * inject, and hands out four objects directly.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.components;

import ch.srg.dataProvider.integrationlayer.dependencies.components.IlDataProviderComponent;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule;
import ch.srg.srgmediaplayer.fragment.utils.LetterBoxUrlDecorator;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;
import ch.srg.srgmediaplayer.service.LetterboxUserInteractionManager;

import dagger.Component;

@Component(dependencies = IlDataProviderComponent.class, modules = {
    LetterBoxModule.class
})
public interface LetterboxComponent {
  // Java picks the overload by the argument's static type, so callers must pass the concrete class
  // to get its members filled.
  void inject(SRGLetterbox srgLetterbox);

  void inject(SRGLetterboxController srgLetterboxController);

  void inject(SRGLetterboxDependencies srgLetterboxDependencies);

  SRGLetterboxControllerRepository getSRGLetterboxControllerRepository();

  SRGLetterboxMediaFetcher getSRGLetterboxMediaFetcher();

  LetterBoxUrlDecorator getLetterBoxUrlDecorator();

  LetterboxUserInteractionManager getLetterboxUserInteractionManager();
}
