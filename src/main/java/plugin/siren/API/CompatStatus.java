package plugin.siren.API;

/** What an addon's compatibility matrix says about the running Cultivation version, as a {@link CompatCheck} found. */
public enum CompatStatus {
    COMPATIBLE, INCOMPATIBLE, UNKNOWN
}
