package it.syneno;

import entities.TechAir;
import entities.User;

import it.syneno.app.MainActivity;

import org.robolectric.RuntimeEnvironment;

/** The vest's part for the settings jobs: the user's paired vest, connected from the home tab as the user does. */
public final class FakeVestSettings {
    private FakeVestSettings() {
    }

    /** The vest as pairing leaves it in the local database (TechAir type code), the phone's Bluetooth on. */
    public static TechAir paired(User user, FakeVest vest, int techAirType) {
        FakeVest.preparePhone();
        return FakeVestService.vest(user, vest.getSerial(), techAirType, 0, vest.getAddress());
    }

    /** The main screen with the vest connected by the home tab's Connect, its start-up readings done. */
    public static MainActivity connected(FakeVest vest) {
        MainActivity main = HomeFixtures.openMain();
        HomeFixtures.connect(main, vest);
        return main;
    }

    /**
     * The vest's side of reading its diagnostic log (0x95): a start packet on FILES, then each chunk followed by its
     * index (4 bytes, little-endian), then the end packet, each after the app's acknowledgement (0x27).
     */
    public static void sendsDiagnosticLog(FakeVest vest, byte[]... chunks) {
        int[] sent = {0};
        vest.setWriteListener((characteristic, packet) -> {
            if (!characteristic.equals(FakeVest.COMMANDS)) return;
            if (packet[0] == (byte) 0x95) {
                sent[0] = 0;
                vest.notify(FakeVest.FILES, (byte) 21, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
            } else if (packet[0] == 0x27 && sent[0] <= chunks.length) {
                int i = sent[0]++;
                byte[] next = new byte[]{21, 0, 0, 0, 3};
                if (i < chunks.length) {
                    next = java.util.Arrays.copyOf(chunks[i], chunks[i].length + 4);
                    next[chunks[i].length] = (byte) i;
                }
                vest.notify(FakeVest.FILES, next);
            }
        });
    }

    /**
     * The vest's boot loader, taking a firmware image written on the characteristic (COMMANDS, or DISPLAY for the LED
     * display): unlock (0x33) granted; the boot loader request (03 01 01) restarts the vest (link dropped, advertising
     * again); the start packet (05 08, image length and CRC, big-endian) answered 00 02 05 00; the rows (05, length,
     * payload) summed, every 12th answered 00 03 05 00 with the sum of the last 12 payloads (low byte), the last one
     * 00 04 05 00, sum, AA when length and CRC match the image (55 otherwise); the new name (0x0A or 0x35, 0x10, 13
     * name characters, the version number) answered and reported from then on.
     */
    public static final class BootLoader {
        private final FakeVest vest;
        private final String characteristic;
        private final java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        private long length = -1;
        private int crc;
        private int rows;
        private int sum;
        /** The vest adds one to the sum it acknowledges after the 12th row (a transfer gone wrong). */
        public boolean spoilsParity;
        public boolean restarted;
        public String newVersion;

        BootLoader(FakeVest vest, String characteristic) {
            this.vest = vest;
            this.characteristic = characteristic;
            vest.setWriteListener(this::onWrite);
        }

        public byte[] image() {
            return image.toByteArray();
        }

        private void onWrite(String c, byte[] p) {
            if (!c.equals(characteristic)) return;
            if (p[0] == 0x33) {
                vest.notify(c, (byte) 0, (byte) 2, (byte) 0x33, (byte) 1);
            } else if (p.length == 3 && p[0] == 3 && p[1] == 1 && p[2] == 1) {
                restarted = true;
                vest.switchOff();
                vest.advertise();
            } else if (p[0] == 5 && length < 0) {
                length = word(p, 2) & 0xFFFFFFFFL;
                crc = word(p, 6);
                vest.notify(c, (byte) 0, (byte) 2, (byte) 5, (byte) 0);
            } else if (p[0] == 5) {
                for (int i = 2; i < p.length; i++) {
                    image.write(p[i]);
                    sum += p[i] & 0xFF;
                }
                rows++;
                if (image.size() >= length) {
                    boolean whole = image.size() == length && crc32(image.toByteArray()) == crc;
                    vest.notify(c, (byte) 0, (byte) 4, (byte) 5, (byte) 0, (byte) sum, (byte) (whole ? 0xAA : 0x55));
                } else if (rows % 12 == 0) {
                    vest.notify(c, (byte) 0, (byte) 3, (byte) 5, (byte) 0, (byte) (sum + (spoilsParity ? 1 : 0)));
                    sum = 0;
                }
            } else if ((p[0] == 0x0A || p[0] == 0x35) && p.length == 18 && p[1] == 0x10) {
                String n = new String(p, 2, 13, java.nio.charset.StandardCharsets.US_ASCII);
                newVersion = n.substring(0, 2) + "." + n.substring(2, 4) + "." + n.substring(4, 6) + "." + n.substring(6, 10)
                        + "." + n.substring(10, 11) + "." + n.substring(11, 13) + "." + p[15];
                if (characteristic.equals(FakeVest.DISPLAY)) vest.displayFirmware(newVersion);
                else vest.firmware(newVersion);
                vest.notify(c, (byte) 0, (byte) 2, p[0], (byte) 0);
            }
        }

        private static int word(byte[] p, int at) {
            return (p[at] & 0xFF) << 24 | (p[at + 1] & 0xFF) << 16 | (p[at + 2] & 0xFF) << 8 | (p[at + 3] & 0xFF);
        }

        /** The vest's CRC unit: CRC-32 (polynomial 04C11DB7) from all ones, over 32-bit little-endian words, no final XOR. */
        static int crc32(byte[] data) {
            int crc = 0xFFFFFFFF;
            for (int i = 0; i + 3 < data.length; i += 4) {
                crc ^= (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF) << 16 | (data[i + 3] & 0xFF) << 24;
                for (int b = 0; b < 32; b++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            return crc;
        }
    }

    public static BootLoader bootLoader(FakeVest vest, String characteristic) {
        return new BootLoader(vest, characteristic);
    }

    /** A firmware image of the given size (a multiple of 4) as the server keeps it, stored at the Storage path. */
    public static byte[] firmwareOnServer(String path, int size) throws java.io.IOException {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) image[i] = (byte) (i * 7 + 3);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "storage-bucket/" + path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), image);
        return image;
    }
}
