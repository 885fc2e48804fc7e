/*
 * Part of the stand-in game server, not the real one: a small assembler for GameEngine's
 * bytecode, so that the stand-in's games (stubs/games/*.asm) are written as text. A line is a
 * label ("name:"), "extern <function> <global>", or an instruction with its operands; ';'
 * starts a comment. Jumps and pushc16 take labels; locals are negative (-1 is the first).
 */
package com.jalvedex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameScript {
    /** Opcode and operand kinds: b byte, s short, i int, t text, j 8-bit jump, J 16-bit jump or code address. */
    private static final Map<String, Object[]> OPS = new HashMap<String, Object[]>();
    static {
        Object[][] ops = { { "halt", 0, "" }, { "pop", 1, "" }, { "not", 7, "" }, { "mul", 8, "" }, { "div", 9, "" },
                { "mod", 10, "" }, { "add", 11, "" }, { "sub", 12, "" }, { "index", 13, "" }, { "and", 16, "" },
                { "or", 17, "" }, { "return", 24, "" }, { "array", 33, "s" }, { "strl", 34, "t" },
                { "b16", 35, "J" }, { "tjmp16", 36, "J" }, { "fjmp16", 37, "J" }, { "ldci", 31, "i" },
                { "ldcs", 39, "s" }, { "lt", 40, "" }, { "gt", 41, "" }, { "eq", 44, "" }, { "ne", 45, "" },
                { "builtin", 46, "bb" }, { "gpushc", 48, "b" }, { "pushc16", 52, "J" }, { "loadi8", 54, "b" },
                { "store8", 55, "b" } };
        for (Object[] op : ops)
            OPS.put((String) op[0], new Object[] { op[1], op[2] });
    }

    public static byte[] assemble(File source) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(source.toPath())) {
            line = line.replaceAll("^\\s+|\\s*;[^\"]*$|\\s+$", "");
            if (!line.isEmpty())
                lines.add(line.split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int externs = 0;
        for (String[] l : lines)
            if (l[0].equals("extern"))
                externs++;
        put(header, externs, 2);
        for (String[] l : lines) {
            if (l[0].equals("extern")) {
                byte[] name = l[1].getBytes(StandardCharsets.UTF_8);
                put(header, name.length, 2);
                header.write(name, 0, name.length);
                put(header, Integer.parseInt(l[2]), 2);
            }
        }
        Map<String, Integer> labels = new HashMap<String, Integer>();
        ByteArrayOutputStream code = null;
        for (int pass = 0; pass < 2; pass++) {
            code = new ByteArrayOutputStream();
            code.write(header.toByteArray(), 0, header.size());
            for (String[] l : lines) {
                if (l[0].endsWith(":")) {
                    labels.put(l[0].substring(0, l[0].length() - 1), code.size());
                    continue;
                }
                if (l[0].equals("extern"))
                    continue;
                Object[] op = OPS.get(l[0]);
                if (op == null)
                    throw new IOException("unknown instruction " + l[0] + " in " + source);
                code.write((Integer) op[0]);
                String kinds = (String) op[1];
                for (int k = 0; k < kinds.length(); k++) {
                    String arg = l[k + 1];
                    switch (kinds.charAt(k)) {
                    case 'b': put(code, Integer.decode(arg), 1); break;
                    case 's': put(code, Integer.decode(arg), 2); break;
                    case 'i': put(code, Long.decode(arg).intValue(), 4); break;
                    case 'J': {
                        Integer target = labels.get(arg);
                        put(code, target == null ? 0 : target - (code.size() + 2), 2);
                        break;
                    }
                    default: {
                        byte[] text = arg.substring(1, arg.length() - 1).getBytes(StandardCharsets.UTF_8);
                        put(code, text.length, 2);
                        code.write(text, 0, text.length);
                    }
                    }
                }
            }
        }
        return code.toByteArray();
    }

    /** Little-endian, as GameEngine reads. */
    private static void put(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i));
    }
}
