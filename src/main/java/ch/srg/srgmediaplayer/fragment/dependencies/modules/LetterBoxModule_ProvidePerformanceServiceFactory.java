/*
 * Supplies the PerformanceReportService that the module creates from an SRGUrlFactory. The factory
 * is built with the module and the URL factory's provider. get resolves an SRGUrlFactory and
 * passes it to the static method, which calls the module and refuses a null service.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import ch.srg.dataProvider.integrationlayer.SRGUrlFactory;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReportService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory of LetterBoxModule#providePerformanceService, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvidePerformanceServiceFactory implements Factory<PerformanceReportService> {
  private final LetterBoxModule module;

  private final Provider<SRGUrlFactory> serviceUrlsProvider;

  public LetterBoxModule_ProvidePerformanceServiceFactory(LetterBoxModule module, Provider<SRGUrlFactory> serviceUrlsProvider) {
    this.module = module;
    this.serviceUrlsProvider = serviceUrlsProvider;
  }

  @Override
  public PerformanceReportService get() {
    // A URL factory is requested at each get; the factory keeps no result between calls.
    return providePerformanceService(module, serviceUrlsProvider.get());
  }

  public static LetterBoxModule_ProvidePerformanceServiceFactory create(LetterBoxModule module, Provider<SRGUrlFactory> serviceUrlsProvider) {
    return new LetterBoxModule_ProvidePerformanceServiceFactory(module, serviceUrlsProvider);
  }

  public static PerformanceReportService providePerformanceService(LetterBoxModule instance, SRGUrlFactory serviceUrls) {
    // A null from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.providePerformanceService(serviceUrls), "Cannot return null from a non-@Nullable @Provides method");
  }
}
