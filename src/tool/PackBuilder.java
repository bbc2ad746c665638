/*
 * Reads a source folder and writes two packs: png.pak from the picture lines of png.txt, and
 * res.pak from every file in res/, turned by its extension into script commands, a tile layer, a
 * MIDI file or a WAVE tone, or copied as it is. Each converter returns the bytes of one entry;
 * main collects them by name, and writePack lays out a header of names, offsets and sizes, then
 * all the data. Files in res/ are sorted first, so res.pak lists its entries in file-name order.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Builds png.pak and res.pak in the layout ResourcePack reads, from the readable sources in one
 * folder: png.txt describes the placeholder pictures; in res/ a .s script is compiled to the bytes
 * ScriptRunner reads, a .map layer is turned into columns, rows and one tile byte a cell, a .mid
 * lists MIDI notes and a .wav gives a tone's frequency and length. Any other file is packed as it is.
 * Run as: java PackBuilder.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public final class PackBuilder {

    /**
     * Command names by opcode, each followed by its argument kinds: S text, B byte, I int, A the
     * rest of the line as bytes, N the rest of the line as ints. A text that comes last takes the
     * rest of the line.
     */
    private static final String[] COMMANDS = {null,
            "showDialog SS", "addActor SBBB", "removeActor B", "setActorText BS", "setActorName BS",
            "setActorTag BS", "jump S", "moveActor BBB", "var S", "if S",
            "else", "endif", "set SI", "add SI", "showMessage S",
            "placeSprite SBB", "setActorFrames A", "setPlayerFrames A", "redrawScene", "setFacing B",
            "loadMap S", "loadMapLayer SB", "setCameraPosition BB", "fadeOut", "showImage SBB",
            "delayFrames B", "fadeIn", "setActorSprite BSB", "playMusic S", "playSound S",
            "setPlayerDirection B", "setSpeed B", null, null, "setActorFacing BB",
            "addItem S", "addItemCount SB", "setStat SI", "showChoice SS", "walkPath BN",
            "setActorScript BS", "pendingScript S", "end", null, "setActorDescription BS",
            "setActorAnimation BSA", "startBattle", "jumpPath BN", "addExperience I", "learnSkill B",
            "setDifficulty B"};

    public static void main(String[] args) throws Exception {
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        // LinkedHashMap keeps the order of png.txt; a repeated name replaces the earlier picture's
        // bytes but keeps its first place.
        Map<String, byte[]> pictures = new LinkedHashMap<>();
        for (String line : lines(new File(source, "png.txt"))) {
            String[] words = line.split("\\s+");
            pictures.put(words[0], picture(words));
        }
        writePack(pictures, new File(output, "png.pak"));
        Map<String, byte[]> resources = new LinkedHashMap<>();
        File[] files = new File(source, "res").listFiles();
        // Sorting by path makes the order of res.pak the same on each run, whatever order
        // listFiles returns.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            try {
                resources.put(name, name.endsWith(".s") ? script(file) : name.endsWith(".map") ? layer(file)
                        : name.endsWith(".mid") ? midi(file) : name.endsWith(".wav") ? tone(file)
                        : Files.readAllBytes(file.toPath()));
            } catch (RuntimeException e) {
                // A RuntimeException from a converter, such as a NumberFormatException from a bad
                // number, is rethrown with the file's name so the failure points at its source.
                throw new IOException(name + ": " + e.getMessage(), e);
            }
        }
        writePack(resources, new File(output, "res.pak"));
    }

    /** The lines that are neither blank nor comments (#). */
    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Lines are kept trimmed; # marks a comment only at the start, so a # later in a line
            // stays part of it.
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** name cell-width cell-height columns colour..., one colour (RRGGBB, or - for clear) a cell. */
    private static byte[] picture(String[] words) throws IOException {
        int cellWidth = Integer.parseInt(words[1]);
        int cellHeight = Integer.parseInt(words[2]);
        int columns = Integer.parseInt(words[3]);
        int cells = words.length - 4;
        // Palette entry 0 is kept for clear cells and is the transparent index passed to
        // IndexColorModel, so the colour of cell i goes to entry i + 1.
        byte[] r = new byte[cells + 1], g = new byte[cells + 1], b = new byte[cells + 1];
        for (int i = 0; i < cells; ++i) {
            int rgb = words[4 + i].equals("-") ? 0 : Integer.parseInt(words[4 + i], 16);
            r[i + 1] = (byte) (rgb >> 16);
            g[i + 1] = (byte) (rgb >> 8);
            b[i + 1] = (byte) rgb;
        }
        // The height rounds up to whole rows: 5 cells in 2 columns give 3 rows, and the unused
        // last cell keeps sample 0, clear.
        BufferedImage image = new BufferedImage(cellWidth * columns, cellHeight * ((cells + columns - 1) / columns),
                BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, cells + 1, r, g, b, 0));
        for (int i = 0; i < cells; ++i) {
            int index = words[4 + i].equals("-") ? 0 : i + 1;
            for (int y = 0; y < cellHeight; ++y) {
                for (int x = 0; x < cellWidth; ++x) {
                    // Cell i fills the block at column i % columns and row i / columns; with 2
                    // columns of 16 by 16 cells, cell 3 starts at x 16, y 16.
                    image.getRaster().setSample(i % columns * cellWidth + x, i / columns * cellHeight + y, 0, index);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Each command as a 2-byte length, the opcode, then its arguments. */
    private static byte[] script(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : lines(file)) {
            String[] words = line.split("\\s+", 2);
            int opcode = 1;
            // The opcode is the index of the first entry whose first word is the command's name;
            // null entries are skipped, so their numbers are never written.
            while (opcode < COMMANDS.length && (COMMANDS[opcode] == null || !COMMANDS[opcode].split(" ")[0].equals(words[0]))) {
                ++opcode;
            }
            if (opcode == COMMANDS.length) {
                throw new IllegalArgumentException("unknown command " + words[0]);
            }
            // An entry with no space takes no arguments, and any words after the command's name
            // are then left out.
            String kinds = COMMANDS[opcode].indexOf(' ') < 0 ? "" : COMMANDS[opcode].split(" ")[1];
            String rest = words.length > 1 ? words[1].trim() : "";
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            DataOutputStream args = new DataOutputStream(command);
            args.writeByte(opcode);
            for (int i = 0; i < kinds.length(); ++i) {
                char kind = kinds.charAt(i);
                // The last kind splits with limit 1 and so takes the whole rest of the line,
                // spaces included; earlier kinds take one word. A missing number leaves an empty
                // word, and parseInt fails.
                String[] split = rest.split("\\s+", i == kinds.length() - 1 ? 1 : 2);
                String word = split[0];
                rest = split.length > 1 ? split[1] : "";
                if (kind == 'S') {
                    // A text is a 2-byte big-endian byte count, then its UTF-8 bytes.
                    byte[] text = word.getBytes(StandardCharsets.UTF_8);
                    args.writeShort(text.length);
                    args.write(text);
                } else if (kind == 'B' || kind == 'I') {
                    int value = Integer.parseInt(word);
                    if (kind == 'B') {
                        args.writeByte(value);
                    } else {
                        args.writeInt(value);
                    }
                } else {
                    // Values split on spaces or commas: walkPath 2 2,3 4,2 writes B 2, then a
                    // count byte of 4 and four ints.
                    String[] values = word.split("[\\s,]+");
                    args.writeByte(values.length);
                    for (String value : values) {
                        if (kind == 'A') {
                            args.writeByte(Integer.parseInt(value));
                        } else {
                            args.writeInt(Integer.parseInt(value));
                        }
                    }
                }
            }
            // Each command is prefixed by its size, opcode included: removeActor 4 becomes 00 02
            // 03 04.
            out.writeShort(command.size());
            out.write(command.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** One line a row, one character a cell: . is tile 0, then 1-9 and a-z for 1 to 35. */
    private static byte[] layer(File file) throws IOException {
        List<String> rows = lines(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The first byte is the first row's length, the second the row count; write keeps only the
        // low 8 bits of each. Every row's cells follow, whatever that row's length.
        bytes.write(rows.get(0).length());
        bytes.write(rows.size());
        for (String row : rows) {
            for (char cell : row.toCharArray()) {
                // Character.digit in base 36 maps 1-9 to 1-9 and a-z to 10-35; a character it
                // can't read gives -1, which is written as 255.
                bytes.write(cell == '.' ? 0 : Character.digit(cell, 36));
            }
        }
        return bytes.toByteArray();
    }

    /** MIDI note numbers, each played for a quarter note. */
    private static byte[] midi(File file) throws Exception {
        // With 4 ticks a quarter note, note i starts at tick 4i and stops at 4i + 3, one tick
        // before the next: i = 2 sounds from tick 8 to 11.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        // Notes may be spread over several lines; they are joined before splitting.
        String[] notes = String.join(" ", lines(file)).split("\\s+");
        for (int i = 0; i < notes.length; ++i) {
            int note = Integer.parseInt(notes[i]);
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), i * 4L));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 4L + 3));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    /** A square-wave tone: frequency in Hz, then length in milliseconds, 8 kHz 8-bit mono. */
    private static byte[] tone(File file) throws IOException {
        String[] words = lines(file).get(0).split("\\s+");
        // Samples per wave, by integer division: 440 Hz gives 18, which plays about 444 Hz. A
        // frequency above 8000 gives 0, and the remainder below then divides by zero.
        int period = 8000 / Integer.parseInt(words[0]);
        // At 8 kHz a millisecond is 8 samples, so 250 ms gives 2000.
        byte[] samples = new byte[8 * Integer.parseInt(words[1])];
        for (int i = 0; i < samples.length; ++i) {
            // The first half of each period is +40 and the second half -40.
            samples[i] = (byte) (i % period < period / 2 ? 40 : -40);
        }
        // Signed little-endian 8-bit mono at 8000 Hz, matching the byte samples written above.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, bytes);
        return bytes.toByteArray();
    }

    /** A 4-byte little-endian count, then name length, name, offset and size for each, then the data. */
    private static void writePack(Map<String, byte[]> entries, File file) throws IOException {
        // Data starts after the header: 4 bytes of count, then for each entry a length byte, the
        // name and two 4-byte ints. For a.s and b.map that is 4 + 12 + 14 = 30.
        int offset = 4;
        for (String name : entries.keySet()) {
            offset += 1 + name.length() + 8;
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeLittleEndian(header, entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // The length is one byte counting chars, which equals the byte count of the ASCII name
            // written next.
            header.write(entry.getKey().length());
            header.write(entry.getKey().getBytes(StandardCharsets.US_ASCII));
            // Offsets count from the start of the file: the header size plus the data already
            // written.
            writeLittleEndian(header, offset + data.size());
            writeLittleEndian(header, entry.getValue().length);
            data.write(entry.getValue());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            header.writeTo(out);
            data.writeTo(out);
        }
    }

    /**
     * Lowest byte first; write keeps the low 8 bits of each shift, so 300 becomes 2C 01 00 00.
     */
    private static void writeLittleEndian(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; ++i) {
            out.write(value >> (8 * i));
        }
    }
}
