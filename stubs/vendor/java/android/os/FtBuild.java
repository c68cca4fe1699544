/*
 * Stand-in for the vendor ROM's android.os.FtBuild (a framework class, not in this build): the ROM
 * version is read from the system property "ro.vivo.rom.version" (for example "9.2"); unset or
 * not a number gives 0.
 */
package android.os;

public final class FtBuild {
    private FtBuild() {
    }

    public static float getRomVersion() {
        try {
            return Float.parseFloat(SystemProperties.get("ro.vivo.rom.version", "0"));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
