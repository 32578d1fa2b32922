package standin.server;

/** Registers the routes of every server the stand-in plays, one class each. */
final class Routes {

    private Routes() {
    }

    static void register(StandInServer server) {
        EcoRoutes.register(server);
        AnalyticsRoutes.register(server);
        FlagshipRoutes.register(server);
        MediaRoutes.register(server);
        ContentRoutes.register(server);
        NewsServiceRoutes.register(server);
        TvRoutes.register(server);
        WeatherRoutes.register(server);
    }
}
