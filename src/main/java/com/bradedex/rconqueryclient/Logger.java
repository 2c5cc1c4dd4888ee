/*
 * Static helpers gathered in one class: screen-density mapping, number and duration formatting,
 * coloured text spans, and byte-array utilities for building and reading binary payloads. The
 * helpers keep no state between calls, so each can be used on its own.
 */
package com.bradedex.rconqueryclient;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class Logger {

    public static final byte[][] PATTERNS = new byte[][] {
            {
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0x41, (byte) 0xb9, (byte) 0x4a, (byte) 0x68
            },
            {
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0x41, (byte) 0x53, (byte) 0x07, (byte) 0xfe
            }
    };
    public static final String NUL_STRING = new String(new byte[] {(byte) 0x00});

    /**
     * Maps the four standard density constants to their resource folder suffix; any other density,
     * such as DENSITY_XXHIGH, falls back to mdpi.
     */
    public static String densityToFolder(final int density) {
        if (density == DisplayMetrics.DENSITY_LOW)
            return "ldpi";
        else if (density == DisplayMetrics.DENSITY_MEDIUM)
            return "mdpi";
        else if (density == DisplayMetrics.DENSITY_HIGH)
            return "hdpi";
        else if (density == DisplayMetrics.DENSITY_XHIGH)
            return "xhdpi";
        else
            return "mdpi";
    }

    /**
     * Returns the device's own density only when it is one of those four buckets; otherwise the
     * caller's density is returned unchanged.
     */
    public static int densityOrDefault(final Context context, final int density) {
        final int realDensity = context.getResources().getDisplayMetrics().densityDpi;
        if (realDensity == DisplayMetrics.DENSITY_LOW || realDensity == DisplayMetrics.DENSITY_MEDIUM
                || realDensity == DisplayMetrics.DENSITY_HIGH
                || realDensity == DisplayMetrics.DENSITY_XHIGH) {
            return realDensity;
        } else
            return density;
    }

    /**
     * Returns 0 for null or empty input, otherwise the largest element; for example {3, 9, -2}
     * gives 9.
     */
    public static int maxValue(int[] ary) {
        if (ary == null || ary.length == 0)
            return 0;

        int t = ary[0];
        for (int i = 1; i < ary.length; i++) {
            if (t < ary[i])
                t = ary[i];
        }
        return t;
    }

    /**
     * Format a duration to HH:MM:SS
     *
     * @param seconds Number of seconds to print the duration of
     */
    public static String formatDuration(int seconds) {
        // Negative durations are shown by their magnitude, so -75 formats as 00:01:15.
        if (seconds < 0) {
            seconds = Math.abs(seconds);
        }
        // Worked example: 3725 gives h = 1, m = (3725 - 3600) / 60 = 2, s = 125 - 120 = 5, so
        // 01:02:05. Hours are not capped at 24 and grow past two digits when large.
        final int h = seconds / 3600;
        final int m = (seconds - h * 3600) / 60;
        final int s = (seconds - h * 3600) - m * 60;
        return String.format("%1$02d:%2$02d:%3$02d", h, m, s);
    }

    public static SpannableStringBuilder colorText(String str, int color) {
        final ForegroundColorSpan FCS = new ForegroundColorSpan(color);
        final SpannableStringBuilder SSB = new SpannableStringBuilder(str);
        // The span covers the whole string and is applied with flags 0.
        SSB.setSpan(FCS, 0, str.length(), 0);
        return SSB;
    }

    public static void log(String tag, String message) {}

    public static byte[] toByteArray(final ArrayList<Byte> bytes) {
        final byte[] out = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            out[i] = bytes.get(i);
        }
        return out;
    }

    /**
     * Sums all chunk lengths first so the output is allocated once, then copies the chunks in
     * order; {1, 2} and {3} become {1, 2, 3}.
     */
    public static byte[] concat(byte[][] chunks) {
        int size = 0;
        for (int i = 0; i < chunks.length; i++) {
            size = size + chunks[i].length;
        }

        byte[] output = new byte[size];

        int position = 0;
        for (int i = 0; i < chunks.length; i++) {
            for (int j = 0; j < chunks[i].length; j++) {
                output[position] = chunks[i][j];
                position++;
            }
        }

        return output;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        final char[] hexArray = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        // Three chars per byte, two hex digits and a space, so {0x0A, 0xFF} becomes "0A FF " with
        // the final space kept.
        final char[] hexChars = new char[bytes.length * 3];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255 before it is split into high and
            // low nibbles.
            final int value = bytes[i] & 0xFF;
            hexChars[i * 3] = hexArray[value >>> 4];
            hexChars[i * 3 + 1] = hexArray[value & 0x0F];
            hexChars[i * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Keeps the bytes up to the last nonzero one; {5, 0, 7, 0, 0} becomes {5, 0, 7}.
     */
    public static byte[] trimTrailingZeros(byte[] payload) {
        int lastNonzeroIndex = lastNonZeroIndex(payload);

        // the bytes from the beginning of the array to the last nonzero byte
        byte[] trimmedArray = new byte[lastNonzeroIndex + 1];
        for (int i = 0; i <= lastNonzeroIndex; ++i)
            trimmedArray[i] = payload[i];
        return trimmedArray;
    }

    /**
     * Reads from the buffer's current position up to the next zero byte, which is consumed but not
     * returned, or to the end of the buffer if there is none; the buffer's position advances past
     * everything read. Returns null when charEncoding is not supported.
     */
    public static String readCString(ByteBuffer payload, String charEncoding) {
        final ArrayList<Byte> buffer = new ArrayList<Byte>();
        byte b;
        while (payload.hasRemaining()) {
            b = payload.get();
            if (b == 0x00) {
                break;
            }
            buffer.add(b);
        }
        final byte[] name = new byte[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            name[i] = buffer.get(i);
        }
        try {
            return new String(name, charEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int highBit(int value) {
        // Masks to the low byte and shifts out seven bits, giving 1 when bit 7 is set and 0
        // otherwise; 0x80 gives 1 and 0x7F gives 0.
        return (value & 0xff) >> 7;
    }

    /**
     * Scans the whole array and keeps the last index that holds a nonzero byte; the result starts
     * at 0, so 0 is returned when no nonzero byte is found.
     */
    public static int lastNonZeroIndex(byte[] array) {
        int lastNonzeroIndex = 0;

        for (int j = 0; j < array.length; ++j) {
            if (array[j] != 0) {
                lastNonzeroIndex = j;
            }
        }
        return lastNonzeroIndex;
    }

    /**
     * Copies payload from offset up to endPos (exclusive) into a new array of length endPos -
     * offset. When endPos runs past the payload, the tail of the copy stays zero: a 4-byte payload
     * with offset 2 and endPos 6 gives {p[2], p[3], 0, 0}.
     */
    public static byte[] copyRange(byte[] payload, int offset, int endPos) {
        int length = endPos - offset;
        if (length < 0) {
            throw new IllegalArgumentException(offset + " > " + endPos);
        }
        byte[] copy = new byte[length];
        System.arraycopy(
                payload,
                offset,
                copy,
                0,
                Math.min(payload.length - offset, length));
        return copy;
    }
}
