/*
 * Supplies a PerformanceReporter that the module builds from a PerformanceReportService and a
 * Context. The constructor stores the module and two providers. get resolves the service first,
 * then the Context, and both go to the static provide method, which calls the module and turns a
 * null result into an exception.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import android.content.Context;

import ch.srg.srgmediaplayer.srganalytics.PerformanceReportService;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory of LetterBoxModule#providePerformanceReporter, in the form the generated component calls it. Each
 * get() resolves its providers and calls the module again; caching is left to the component.
 */
public final class LetterBoxModule_ProvidePerformanceReporterFactory implements Factory<PerformanceReporter> {
  private final LetterBoxModule module;

  private final Provider<PerformanceReportService> performanceReportServiceProvider;

  private final Provider<Context> contextProvider;

  public LetterBoxModule_ProvidePerformanceReporterFactory(LetterBoxModule module, Provider<PerformanceReportService> performanceReportServiceProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.performanceReportServiceProvider = performanceReportServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PerformanceReporter get() {
    // The arguments are evaluated left to right: the report service provider is asked before the
    // context provider, and both before the module is called. Changing this order changes which
    // dependency is built first.
    return providePerformanceReporter(module, performanceReportServiceProvider.get(), contextProvider.get());
  }

  public static LetterBoxModule_ProvidePerformanceReporterFactory create(LetterBoxModule module, Provider<PerformanceReportService> performanceReportServiceProvider, Provider<Context> contextProvider) {
    return new LetterBoxModule_ProvidePerformanceReporterFactory(module, performanceReportServiceProvider, contextProvider);
  }

  /**
   * Static entry point shared by get and by direct callers, so the module call and its null check
   * live in one place.
   */
  public static PerformanceReporter providePerformanceReporter(LetterBoxModule instance, PerformanceReportService performanceReportService, Context context) {
    // checkNotNull throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.providePerformanceReporter(performanceReportService, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
