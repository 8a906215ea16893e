import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    private static boolean enabled = false;
    private static Player player = null;
    private static String[] locators = new String[2];
    private static Object[] soundData = new Object[2];
    private static String resourceName = "/m";
    private static final String[] MIME_TYPES = {"audio/midi", "", "", "audio/amr", "audio/x-wav", "", "audio/mp3"};
    private static boolean looping;
    private static int currentSound = -1;
    private static int resumeSound = -1;
    private static VolumeControl volumeControl;
    private static int volumeLevel = 3;
    private static int[] volumeLevels = {0, 33, 66, 100};
    static int pendingSound = -1;
    static int loopingSound = -1;
    static boolean resumePending = false;
    static boolean playbackLocked = false;

    public static void resetState() {
    }

    public static void setSoundEnabled(boolean z) {
        enabled = z;
        if (enabled) {
            volumeLevel = 2;
        } else {
            volumeLevel = 0;
        }
    }

    public static boolean isSoundEnabled() {
        return enabled;
    }

    public static void release() {
        setPlayback(-1, 1);
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void loadSounds(int layer, boolean force) {
        try {
            DataInputStream inputStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            int count = inputStream.readUnsignedByte();
            inputStream.readUnsignedShort();
            for (int idx = 0; idx < count; idx++) {
                int flags = inputStream.readInt();
                int refCount = inputStream.readUnsignedByte();
                int[] indices = new int[refCount];
                int kind = inputStream.readUnsignedByte();
                int skipBytes = inputStream.readUnsignedByte();
                for (int j = 0; j < refCount; j++) {
                    indices[j] = inputStream.readUnsignedByte();
                    inputStream.skip(skipBytes);
                }
                byte[] blob = null;
                // Kind 2 entries carry a locator, the others raw audio data
                if (kind == 2) {
                    String name = inputStream.readUTF();
                    for (int iterIdx = 0; iterIdx < indices.length; iterIdx++) {
                        locators[indices[iterIdx]] = name;
                    }
                } else {
                    int size = inputStream.readInt();
                    if (force || (flags & (1 << layer)) != 0) {
                        blob = new byte[size];
                        Bits.readFully(inputStream, blob, 0, size);
                    } else {
                        inputStream.skip(size);
                    }
                }
                for (int iterIdx = 0; iterIdx < indices.length; iterIdx++) {
                    soundData[indices[iterIdx]] = blob;
                }
            }
            inputStream.close();
        } catch (Exception e2) {
        }
    }

    public static void onResume() {
    }

    public static boolean updatePlayback() {
        if (pendingSound >= 0) {
            pendingSound = -1;
        }
        if (playbackLocked) {
            return true;
        }
        if (!resumePending) {
            return false;
        }
        resumePending = false;
        if (loopingSound != -1) {
            if (GameState.currentIndex != 20) {
                setPlaybackLoop(loopingSound, 0, 1);
                setVolumeLevel(volumeLevel);
            }
            return true;
        }
        return false;
    }

    public static void pause() {
        if (GameLoop.progress < 0 && pendingSound < 0) {
            pendingSound = loopingSound;
        }
        resumePending = true;
        setPlayback(-1, 1);
    }

    public static void commitQueued() {
        if (pendingSound >= 0) {
            loopingSound = pendingSound;
        }
    }

    public static void setPlayback(int soundIndex, int action) {
        setPlaybackLoop(soundIndex, action, 0);
    }

    public static void setPlaybackLoop(int soundIndex, int action, int flags) {
        applyPlayback(soundIndex, action, flags, -1);
    }

    public static void applyPlayback(int soundIndex, int action, int flags, int loops) {
        if (soundIndex == currentSound && looping && flags == 1) {
            return;
        }
        switch (action) {
            case 0:
                if (enabled && soundIndex >= 0 && soundIndex < soundData.length) {
                    try {
                        char mimeIndex = "\u0000\u0000".charAt(soundIndex);
                        int diff;
                        if (currentSound >= 0) {
                            diff = "\000\001".charAt(currentSound) - "\000\001".charAt(soundIndex);
                        } else if (playbackLocked && loopingSound >= 0) {
                            diff = "\000\001".charAt(loopingSound) - "\000\001".charAt(soundIndex);
                        } else {
                            diff = 0;
                        }
                        ByteArrayInputStream stream = null;
                        if (mimeIndex != -1) {
                            // A higher-priority sound that is still playing is not interrupted
                            if (diff > 0 && player != null && player.getState() == 400) {
                                return;
                            }
                            setPlayback(-1, 1);
                            looping = (flags & 1) != 0;
                            if (looping) {
                                if (loops == -1) {
                                    loopingSound = soundIndex;
                                } else {
                                    loopingSound = -1;
                                }
                            }
                            if (!resumePending && !playbackLocked) {
                                if (soundData[soundIndex] == null) {
                                    player = Manager.createPlayer(locators[soundIndex]);
                                } else {
                                    stream = new ByteArrayInputStream((byte[]) soundData[soundIndex]);
                                    player = Manager.createPlayer(stream, MIME_TYPES[mimeIndex]);
                                }
                                if (player != null) {
                                    if (soundIndex != currentSound) {
                                        player.realize();
                                    }
                                    player.prefetch();
                                    if (volumeLevel != -1) {
                                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                                        if (volumeControl != null) {
                                            volumeControl.setLevel(volumeLevels[volumeLevel]);
                                        }
                                    }
                                    if (looping) {
                                        player.setLoopCount(loops);
                                    } else {
                                        player.setLoopCount(1);
                                    }
                                    player.start();
                                }
                                if (stream != null) {
                                    stream.close();
                                }
                            }
                        }
                        if (resumePending || playbackLocked) {
                            currentSound = -1;
                        } else {
                            currentSound = soundIndex;
                        }
                        break;
                    } catch (Exception e2) {
                    }
                }
                break;
            case 1:
                currentSound = -1;
                loopingSound = -1;
            case 2:
                try {
                    if (player != null) {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                    if (looping) {
                        resumeSound = currentSound;
                    }
                    currentSound = -1;
                    break;
                } catch (Exception e3) {
                }
                break;
            case 3:
                if (enabled) {
                    if (resumeSound != -1) {
                        if (looping) {
                            setPlaybackLoop(resumeSound, 0, 1);
                        }
                        resumeSound = -1;
                    }
                } else {
                    setPlayback(-1, 1);
                }
                break;
        }
    }

    public static void setVolumeLevel(int level) {
        volumeLevel = level;
        if (level == 0) {
            enabled = false;
        } else if (level <= 3) {
            enabled = true;
            if (player != null) {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volumeLevels[volumeLevel]);
                }
            }
        }
    }
}
