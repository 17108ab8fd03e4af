package unnamed;

/**
 * Scene parameters a script sets (ScriptRunner op 0, subtype 2) before its fade; GameMain reads
 * them when the fade ends.
 */
public final class SceneParams {
    public static byte enemyCount;
    /**
     * Holds exactly two arguments, written before the fade and read after it.
     */
    public static byte[] sceneArgs = new byte[2];
}
