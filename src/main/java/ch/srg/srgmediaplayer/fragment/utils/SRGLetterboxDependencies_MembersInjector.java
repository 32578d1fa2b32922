/*
 * Fills the five dependency fields of an SRGLetterboxDependencies instance from Dagger providers.
 * create builds one injector. injectMembers then asks each provider for a value and hands it to
 * the matching static setter, which writes the field directly. The setters can also be called on
 * their own with ready values. The instance must already exist, and nothing here checks values for
 * null.
 */
package ch.srg.srgmediaplayer.fragment.utils;

import android.content.Context;

import ch.srg.srgmediaplayer.fragment.OfflineFirstDataProvider;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector of SRGLetterboxDependencies, in the form the generated component calls
 * it: the static setters fill one field each.
 */
public final class SRGLetterboxDependencies_MembersInjector implements MembersInjector<SRGLetterboxDependencies> {
  /**
   * Each provider is queried again on every injectMembers call; whether that yields a fresh object
   * or a shared one depends on how the provider is scoped.
   */
  private final Provider<OfflineFirstDataProvider> offlineFirstDataProvider;

  private final Provider<IlServiceMetaDataProvider> serviceDataProvider;

  private final Provider<SRGLetterboxControllerRepository> srgLetterboxControllerRepositoryProvider;

  private final Provider<PerformanceReporter> performanceReporterProvider;

  private final Provider<Context> contextProvider;

  /**
   * Only stores the providers; no provider is asked for a value until injectMembers runs.
   */
  public SRGLetterboxDependencies_MembersInjector(
      Provider<OfflineFirstDataProvider> offlineFirstDataProvider,
      Provider<IlServiceMetaDataProvider> serviceDataProvider,
      Provider<SRGLetterboxControllerRepository> srgLetterboxControllerRepositoryProvider,
      Provider<PerformanceReporter> performanceReporterProvider,
      Provider<Context> contextProvider) {
    this.offlineFirstDataProvider = offlineFirstDataProvider;
    this.serviceDataProvider = serviceDataProvider;
    this.srgLetterboxControllerRepositoryProvider = srgLetterboxControllerRepositoryProvider;
    this.performanceReporterProvider = performanceReporterProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Static factory with the same arguments as the constructor, so callers need not use the
   * constructor itself.
   */
  public static MembersInjector<SRGLetterboxDependencies> create(
      Provider<OfflineFirstDataProvider> offlineFirstDataProvider,
      Provider<IlServiceMetaDataProvider> serviceDataProvider,
      Provider<SRGLetterboxControllerRepository> srgLetterboxControllerRepositoryProvider,
      Provider<PerformanceReporter> performanceReporterProvider,
      Provider<Context> contextProvider) {
    return new SRGLetterboxDependencies_MembersInjector(offlineFirstDataProvider, serviceDataProvider,
        srgLetterboxControllerRepositoryProvider, performanceReporterProvider, contextProvider);
  }

  /**
   * Sets the fields in a fixed order, offline data provider first and context last. A provider
   * that throws stops the sequence and leaves the later fields at their previous values.
   */
  @Override
  public void injectMembers(SRGLetterboxDependencies instance) {
    injectOfflineFirstDataProvider(instance, offlineFirstDataProvider.get());
    injectServiceDataProvider(instance, serviceDataProvider.get());
    injectSrgLetterboxControllerRepository(instance, srgLetterboxControllerRepositoryProvider.get());
    injectPerformanceReporter(instance, performanceReporterProvider.get());
    injectContext(instance, contextProvider.get());
  }

  /**
   * Writes the field directly, so the field in SRGLetterboxDependencies must be visible within
   * this package; the same holds for the setters below.
   */
  public static void injectOfflineFirstDataProvider(SRGLetterboxDependencies instance,
      OfflineFirstDataProvider offlineFirstDataProvider) {
    instance.offlineFirstDataProvider = offlineFirstDataProvider;
  }

  public static void injectServiceDataProvider(SRGLetterboxDependencies instance,
      IlServiceMetaDataProvider serviceDataProvider) {
    instance.serviceDataProvider = serviceDataProvider;
  }

  public static void injectSrgLetterboxControllerRepository(SRGLetterboxDependencies instance,
      SRGLetterboxControllerRepository srgLetterboxControllerRepository) {
    instance.srgLetterboxControllerRepository = srgLetterboxControllerRepository;
  }

  public static void injectPerformanceReporter(SRGLetterboxDependencies instance,
      PerformanceReporter performanceReporter) {
    instance.performanceReporter = performanceReporter;
  }

  public static void injectContext(SRGLetterboxDependencies instance, Context context) {
    instance.context = context;
  }
}
