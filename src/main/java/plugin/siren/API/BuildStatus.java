package plugin.siren.API;

/** Whether an installed jar is an official build of its mod, as a {@link BuildCheck} found. */
public enum BuildStatus {
    OFFICIAL, UNOFFICIAL, UNKNOWN
}
