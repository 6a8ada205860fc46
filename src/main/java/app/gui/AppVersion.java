package app.gui;

/**
 * The client's version, from the `Implementation-Version` of the jar it runs from.
 */
public final class AppVersion {
    private AppVersion() {
    }

    /**
     * "dev" when run from classes, where no jar manifest gives a version.
     */
    public static String current() {
        var version = AppVersion.class.getPackage().getImplementationVersion();
        return version == null || version.isBlank() ? "dev" : version;
    }
}
