/*
 * Fills three fields of an SRGLetterboxController from dependency providers. The constructor only
 * stores one provider per dependency; injectMembers asks each provider for a value and passes it
 * to the matching static setter, in the order context, offline data provider, performance
 * reporter. Each static setter can also be called on its own to set a single field.
 */
package ch.srg.srgmediaplayer.fragment;

import android.app.Application;

import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SRGLetterboxController_MembersInjector implements MembersInjector<SRGLetterboxController> {
  private final Provider<Application> contextProvider;

  private final Provider<OfflineFirstDataProvider> offlineFirstDataProvider;

  private final Provider<PerformanceReporter> performanceReporterProvider;

  public SRGLetterboxController_MembersInjector(
      Provider<Application> contextProvider,
      Provider<OfflineFirstDataProvider> offlineFirstDataProvider,
      Provider<PerformanceReporter> performanceReporterProvider) {
    this.contextProvider = contextProvider;
    this.offlineFirstDataProvider = offlineFirstDataProvider;
    this.performanceReporterProvider = performanceReporterProvider;
  }

  /**
   * Values are taken from the providers only when this runs, not when the injector is built, so
   * providers may change what they return between constructions.
   */
  @Override
  public void injectMembers(SRGLetterboxController instance) {
    injectContext(instance, contextProvider.get());
    injectOfflineFirstDataProvider(instance, offlineFirstDataProvider.get());
    injectPerformanceReporter(instance, performanceReporterProvider.get());
  }

  public static void injectContext(SRGLetterboxController instance, Application context) {
    // Writes the field directly, so the field in SRGLetterboxController must not be private for
    // this package-level assignment to compile.
    instance.context = context;
  }

  public static void injectOfflineFirstDataProvider(
      SRGLetterboxController instance, OfflineFirstDataProvider offlineFirstDataProvider) {
    instance.offlineFirstDataProvider = offlineFirstDataProvider;
  }

  public static void injectPerformanceReporter(
      SRGLetterboxController instance,
      PerformanceReporter performanceReporter) {
    instance.performanceReporter = performanceReporter;
  }
}
