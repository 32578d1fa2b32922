/*
 * Builds and holds the object graph for the letterbox player. The builder takes a LetterBoxModule
 * and an IlDataProviderComponent, and the constructor wires a chain of providers once. The getters
 * and inject methods then draw objects from that chain. Objects from the dependency component are
 * fetched anew on every request through small adapter providers. The performance reporter, media
 * fetcher, offline-first data provider, URL decorator, controller repository and user interaction
 * manager are each created at most once per component and shared by every caller.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.components;

import android.content.Context;

import ch.srg.dataProvider.integrationlayer.SRGUrlFactory;
import ch.srg.dataProvider.integrationlayer.data.source.remote.AkamaiTokenDataProvider;
import ch.srg.dataProvider.integrationlayer.data.source.remote.AkamaiTokenDataProvider_Factory;
import ch.srg.dataProvider.integrationlayer.data.source.remote.IlMediaCompositionRemoteDataSource;
import ch.srg.dataProvider.integrationlayer.data.source.remote.IlMediaCompositionRemoteDataSource_Factory;
import ch.srg.dataProvider.integrationlayer.dependencies.components.IlDataProviderComponent;
import ch.srg.dataProvider.integrationlayer.requests.IlMediaCompositionService;
import ch.srg.dataProvider.integrationlayer.requests.TokenService;
import ch.srg.srgmediaplayer.fragment.OfflineFirstDataProvider;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController_MembersInjector;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvideIlServiceMetaDataProviderFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvideLetterboxUserInteractionManagerFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvideOfflineFirstDataProviderFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvidePerformanceReporterFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvidePerformanceServiceFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvideSRGLetterboxControllerRepositoryFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvideSRGLetterboxMediaFetcherFactory;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule_ProvideUrlDecoratorFactory;
import ch.srg.srgmediaplayer.fragment.utils.IlServiceMetaDataProvider;
import ch.srg.srgmediaplayer.fragment.utils.LetterBoxUrlDecorator;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies_MembersInjector;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;
import ch.srg.srgmediaplayer.service.LetterboxUserInteractionManager;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReportService;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Instances come only from builder(), since the constructor is private, so every component has
 * been given both a non-null module and a non-null dependency component.
 */
@SuppressWarnings("unused")
public final class DaggerLetterboxComponent implements LetterboxComponent {
  /**
   * Adapter over the dependency component: each get() asks it for the token service again, so
   * nothing is cached at this level.
   */
  private Provider<TokenService> getTokenServiceProvider;

  /**
   * Unscoped, so each get() yields whatever the factory builds; it is passed only into the cached
   * media fetcher below.
   */
  private Provider<AkamaiTokenDataProvider> akamaiTokenDataProvider;

  private Provider<SRGUrlFactory> getUrlFactoryProvider;

  /**
   * Unscoped performance service, passed only into the cached performance reporter.
   */
  private Provider<PerformanceReportService> providePerformanceServiceProvider;

  private Provider<Context> getContextProvider;

  private Provider<PerformanceReporter> providePerformanceReporterProvider;

  private Provider<IlMediaCompositionService> getIlByUrnServiceProvider;

  private Provider<IlMediaCompositionRemoteDataSource> ilMediaCompositionRemoteDataSourceProvider;

  private Provider<SRGLetterboxMediaFetcher> provideSRGLetterboxMediaFetcherProvider;

  /**
   * One shared instance, handed to both the controller and the dependencies holder during
   * injection.
   */
  private Provider<OfflineFirstDataProvider> provideOfflineFirstDataProvider;

  private Provider<LetterBoxUrlDecorator> provideUrlDecoratorProvider;

  private Provider<SRGLetterboxControllerRepository> provideSRGLetterboxControllerRepositoryProvider;

  private Provider<LetterboxUserInteractionManager> provideLetterboxUserInteractionManagerProvider;

  /**
   * Kept after initialize because getIlServiceMetaDataProvider and the inject methods query it
   * directly for the context and the application.
   */
  private final IlDataProviderComponent ilDataProviderComponent;

  /**
   * Kept so getIlServiceMetaDataProvider can call the module's provide method on each request.
   */
  private final LetterBoxModule letterBoxModule;

  private DaggerLetterboxComponent(LetterBoxModule letterBoxModuleParam,
      IlDataProviderComponent ilDataProviderComponentParam) {
    this.ilDataProviderComponent = ilDataProviderComponentParam;
    this.letterBoxModule = letterBoxModuleParam;
    // Runs after both fields are set, but it reads its parameters rather than the fields.
    initialize(letterBoxModuleParam, ilDataProviderComponentParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final LetterBoxModule letterBoxModuleParam,
      final IlDataProviderComponent ilDataProviderComponentParam) {
    // Each provider is assigned before any factory that takes it, because the factories receive
    // the Provider reference at create time. Moving a line above the one that assigns its input
    // would pass a null field instead.
    this.getTokenServiceProvider = new TokenServiceProvider(ilDataProviderComponentParam);
    this.akamaiTokenDataProvider = AkamaiTokenDataProvider_Factory.create(getTokenServiceProvider);
    this.getUrlFactoryProvider = new UrlFactoryProvider(ilDataProviderComponentParam);
    this.providePerformanceServiceProvider = LetterBoxModule_ProvidePerformanceServiceFactory.create(letterBoxModuleParam, getUrlFactoryProvider);
    this.getContextProvider = new ContextProvider(ilDataProviderComponentParam);
    // DoubleCheck keeps the first result, so the reporter is built on the first get() and that
    // same instance is returned on every later call, from any thread.
    this.providePerformanceReporterProvider = DoubleCheck.provider(LetterBoxModule_ProvidePerformanceReporterFactory.create(letterBoxModuleParam, providePerformanceServiceProvider, getContextProvider));
    this.getIlByUrnServiceProvider = new IlByUrnServiceProvider(ilDataProviderComponentParam);
    this.ilMediaCompositionRemoteDataSourceProvider = IlMediaCompositionRemoteDataSource_Factory.create(getIlByUrnServiceProvider);
    // The fetcher combines the token provider, the cached reporter and the remote data source, all
    // assigned above, and is kept once built.
    this.provideSRGLetterboxMediaFetcherProvider = DoubleCheck.provider(LetterBoxModule_ProvideSRGLetterboxMediaFetcherFactory.create(letterBoxModuleParam, akamaiTokenDataProvider, providePerformanceReporterProvider, ilMediaCompositionRemoteDataSourceProvider));
    this.provideOfflineFirstDataProvider = DoubleCheck.provider(LetterBoxModule_ProvideOfflineFirstDataProviderFactory.create(letterBoxModuleParam, provideSRGLetterboxMediaFetcherProvider));
    this.provideUrlDecoratorProvider = DoubleCheck.provider(LetterBoxModule_ProvideUrlDecoratorFactory.create(letterBoxModuleParam, getContextProvider));
    // The repository factory takes only the module, so it depends on no other provider here.
    this.provideSRGLetterboxControllerRepositoryProvider = DoubleCheck.provider(LetterBoxModule_ProvideSRGLetterboxControllerRepositoryFactory.create(letterBoxModuleParam));
    this.provideLetterboxUserInteractionManagerProvider = DoubleCheck.provider(LetterBoxModule_ProvideLetterboxUserInteractionManagerFactory.create(letterBoxModuleParam, getContextProvider));
  }

  /**
   * Accepts an SRGLetterbox but sets none of its members.
   */
  @Override
  public void inject(SRGLetterbox arg0) {
  }

  @Override
  public void inject(SRGLetterboxController arg0) {
    injectSRGLetterboxController(arg0);
  }

  @Override
  public void inject(SRGLetterboxDependencies arg0) {
    injectSRGLetterboxDependencies(arg0);
  }

  /**
   * Not cached: every call builds a fresh metadata provider from the module, the dependency
   * component's context and the shared URL decorator. A null context throws NullPointerException
   * with the given message. It is called from injectSRGLetterboxDependencies, so each injected
   * holder gets its own instance.
   */
  public IlServiceMetaDataProvider getIlServiceMetaDataProvider() {
    return LetterBoxModule_ProvideIlServiceMetaDataProviderFactory.provideIlServiceMetaDataProvider(letterBoxModule, Preconditions.checkNotNull(ilDataProviderComponent.getContext(), "Cannot return null from a non-@Nullable component method"), provideUrlDecoratorProvider.get());
  }

  /**
   * The first call on any path that needs the repository creates it, and later calls return that
   * same instance.
   */
  @Override
  public SRGLetterboxControllerRepository getSRGLetterboxControllerRepository() {
    return provideSRGLetterboxControllerRepositoryProvider.get();
  }

  @Override
  public SRGLetterboxMediaFetcher getSRGLetterboxMediaFetcher() {
    return provideSRGLetterboxMediaFetcherProvider.get();
  }

  @Override
  public LetterBoxUrlDecorator getLetterBoxUrlDecorator() {
    return provideUrlDecoratorProvider.get();
  }

  @Override
  public LetterboxUserInteractionManager getLetterboxUserInteractionManager() {
    return provideLetterboxUserInteractionManagerProvider.get();
  }

  /**
   * The controller's context comes from getApplication(), not from getContext() as for the
   * dependencies holder. The data provider and reporter are the shared cached instances, so the
   * first injection may be what constructs them. It returns the same object it was given.
   */
  private SRGLetterboxController injectSRGLetterboxController(SRGLetterboxController instance) {
    SRGLetterboxController_MembersInjector.injectContext(instance, Preconditions.checkNotNull(ilDataProviderComponent.getApplication(), "Cannot return null from a non-@Nullable component method"));
    SRGLetterboxController_MembersInjector.injectOfflineFirstDataProvider(instance, provideOfflineFirstDataProvider.get());
    SRGLetterboxController_MembersInjector.injectPerformanceReporter(instance, providePerformanceReporterProvider.get());
    return instance;
  }

  /**
   * Sets five members in turn. The first get() on the offline-first provider builds the media
   * fetcher chain. A null context from the dependency component throws NullPointerException only
   * after the earlier four members are already set.
   */
  private SRGLetterboxDependencies injectSRGLetterboxDependencies(SRGLetterboxDependencies instance) {
    SRGLetterboxDependencies_MembersInjector.injectOfflineFirstDataProvider(instance, provideOfflineFirstDataProvider.get());
    SRGLetterboxDependencies_MembersInjector.injectServiceDataProvider(instance, getIlServiceMetaDataProvider());
    SRGLetterboxDependencies_MembersInjector.injectSrgLetterboxControllerRepository(instance, provideSRGLetterboxControllerRepositoryProvider.get());
    SRGLetterboxDependencies_MembersInjector.injectPerformanceReporter(instance, providePerformanceReporterProvider.get());
    SRGLetterboxDependencies_MembersInjector.injectContext(instance, Preconditions.checkNotNull(ilDataProviderComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Both inputs are mandatory: the setters reject null at once, and build() fails if either setter
   * was never called.
   */
  public static final class Builder {
    private LetterBoxModule letterBoxModule;

    private IlDataProviderComponent ilDataProviderComponent;

    private Builder() {
    }

    public Builder letterBoxModule(LetterBoxModule letterBoxModule) {
      this.letterBoxModule = Preconditions.checkNotNull(letterBoxModule);
      return this;
    }

    public Builder ilDataProviderComponent(IlDataProviderComponent ilDataProviderComponent) {
      this.ilDataProviderComponent = Preconditions.checkNotNull(ilDataProviderComponent);
      return this;
    }

    /**
     * Each build() returns a new component with its own cached instances, so objects are shared
     * only within one component.
     */
    public LetterboxComponent build() {
      Preconditions.checkBuilderRequirement(letterBoxModule, LetterBoxModule.class);
      Preconditions.checkBuilderRequirement(ilDataProviderComponent, IlDataProviderComponent.class);
      return new DaggerLetterboxComponent(letterBoxModule, ilDataProviderComponent);
    }
  }

  /**
   * Bridges a component method into the Provider interface. get() calls through on every request
   * and throws NullPointerException if the dependency returns null.
   */
  private static class TokenServiceProvider implements Provider<TokenService> {
    private final IlDataProviderComponent ilDataProviderComponent;

    TokenServiceProvider(IlDataProviderComponent ilDataProviderComponent) {
      this.ilDataProviderComponent = ilDataProviderComponent;
    }

    @Override
    public TokenService get() {
      return Preconditions.checkNotNull(ilDataProviderComponent.getTokenService(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class UrlFactoryProvider implements Provider<SRGUrlFactory> {
    private final IlDataProviderComponent ilDataProviderComponent;

    UrlFactoryProvider(IlDataProviderComponent ilDataProviderComponent) {
      this.ilDataProviderComponent = ilDataProviderComponent;
    }

    @Override
    public SRGUrlFactory get() {
      return Preconditions.checkNotNull(ilDataProviderComponent.getUrlFactory(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Used by the reporter, URL decorator and user interaction manager factories, with the context
   * re-read from the dependency component on each get().
   */
  private static class ContextProvider implements Provider<Context> {
    private final IlDataProviderComponent ilDataProviderComponent;

    ContextProvider(IlDataProviderComponent ilDataProviderComponent) {
      this.ilDataProviderComponent = ilDataProviderComponent;
    }

    @Override
    public Context get() {
      return Preconditions.checkNotNull(ilDataProviderComponent.getContext(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Supplies the media composition service, which the dependency component exposes as
   * getIlByUrnService, to the remote data source factory.
   */
  private static class IlByUrnServiceProvider implements Provider<IlMediaCompositionService> {
    private final IlDataProviderComponent ilDataProviderComponent;

    IlByUrnServiceProvider(IlDataProviderComponent ilDataProviderComponent) {
      this.ilDataProviderComponent = ilDataProviderComponent;
    }

    @Override
    public IlMediaCompositionService get() {
      return Preconditions.checkNotNull(ilDataProviderComponent.getIlByUrnService(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
