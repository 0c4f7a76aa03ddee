/*
 * Static helpers that join strings and numbers, append to caller-owned StringBuilders, build iText
 * names and dictionary entries, work small float formulas and extend CameraX surface lists. None
 * keeps state. The StringBuilder variants change the builder passed in, and those that return a
 * String return the builder's whole contents, not just the appended part.
 */
package app.util;

import android.os.Parcel;

import androidx.camera.core.impl.SurfaceCombination;
import androidx.camera.core.impl.SurfaceConfig;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class StringHelpers {

    public static String concat3Strings(String s1, String s2, String s3) {
        // Null arguments become the text null, as with any string concatenation; for example
        // (null, "a", "b") gives nullab.
        return s1 + s2 + s3;
    }

    public static String concatInt(String s, int i) {
        // For example, ("page", 3) gives page3.
        return s + i;
    }

    /**
     * Writes s1, l and s2 into b in that order and returns nothing; callers read b afterwards.
     */
    public static void appendWithLong(StringBuilder b, String s1, long l, String s2) {
        b.append(s1);
        b.append(l);
        b.append(s2);
    }

    public static void appendAll(StringBuilder b, String s1, String s2, String s3, String s4) {
        b.append(s1);
        b.append(s2);
        b.append(s3);
        b.append(s4);
    }

    public static String concatPair(String s1, String s2) {
        return s1 + s2;
    }

    public static PdfName newNameQuad(String s1, String s2, String s3, String s4) {
        new PdfName(s1, true);
        new PdfName(s2, true);
        new PdfName(s3, true);
        return new PdfName(s4, true);
    }

    /**
     * Reads a strong binder and wraps it as IObjectWrapper; the parcel is recycled here, so the
     * caller must not read from it or recycle it again.
     */
    public static IObjectWrapper readInterface(Parcel parcel) {
        final IObjectWrapper remoteInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return remoteInterface;
    }

    public static String concatMixed(int capacity, String s, int i, String s2, int j) {
        // capacity is only the initial size, and the builder grows if the text is longer. For
        // example, (4, "p", 1, "/", 10) gives "p1/10".
        return new StringBuilder(capacity).append(s).append(i).append(s2).append(j).toString();
    }

    /**
     * Appends config and combination to their lists and hands back a new empty SurfaceCombination
     * for the caller to fill next.
     */
    public static SurfaceCombination addPair(List configs, SurfaceConfig config, ArrayList combinations, SurfaceCombination combination) {
        configs.add(config);
        combinations.add(combination);
        return new SurfaceCombination();
    }

    /**
     * Adds the current config and returns a new one made from type and size, so callers can build
     * a list one entry at a time.
     */
    public static SurfaceConfig addEntry(List configs, SurfaceConfig config, SurfaceConfig.ConfigType type, SurfaceConfig.ConfigSize size) {
        configs.add(config);
        return SurfaceConfig.create(type, size);
    }

    /**
     * The fragment is turned into text with its toString, or the text null when it is null.
     */
    public static String concatWithObject(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static String concatWithLong(int capacity, String str, long l, String suffix) {
        // Same as concatWithInt but with a long and a suffix; capacity only sizes the initial
        // buffer.
        return new StringBuilder(capacity).append(str).append(l).append(suffix).toString();
    }

    public static int sumFour(int a, int b, int c, int d) {
        // int addition wraps on overflow, so (Integer.MAX_VALUE, 1, 0, 0) gives Integer.MIN_VALUE.
        return a + b + c + d;
    }

    public static float scaleOffset(float x, float factorX, float offsetX, float paddingX) {
        // Shifts x by factorX, scales by offsetX and adds paddingX; for example (5, 1, 2, 3) gives
        // (5 - 1) * 2 + 3 = 11.
        return (x - factorX) * offsetX + paddingX;
    }

    public static float computeOffset(float value, float scale, float divisor, float origin) {
        // For example, (10, 2, 4, 1) gives 1 - 20 / 4 = -4. A divisor of zero yields infinity or
        // NaN, not an exception.
        return origin - ((value * scale) / divisor);
    }

    public static float inverseScaleOffset(float value, float shift, float divisor, float offset) {
        // For example, (11, 2, 3, 1) gives (11 - 2) / 3 + 1 = 4. A divisor of zero yields
        // infinity or NaN.
        return (value - shift) / divisor + offset;
    }

    public static void appendSubstring(String s, int start, int end, StringBuilder sb, String str) {
        // The end index is exclusive. Indices outside 0..length, or start > end, throw
        // StringIndexOutOfBoundsException.
        sb.append(s.substring(start, end)).append(str);
    }

    public static String concatWithInt(int capacity, String str, int i) {
        return new StringBuilder(capacity).append(str).append(i).toString();
    }

    /**
     * Returns all text in b, including anything already there; for example a builder holding p
     * with (2, "x") returns p2x.
     */
    public static String appendIntWithSuffix(StringBuilder b, int i, String s) {
        b.append(i);
        b.append(s);
        return b.toString();
    }

    public static String appendTwo(StringBuilder b, String s1, String s2) {
        // Like appendIntWithSuffix, the result includes whatever b held before the call.
        b.append(s1).append(s2);
        return b.toString();
    }

    public static String appendThree(StringBuilder b, String s1, String s2, String s3) {
        b.append(s1).append(s2).append(s3);
        return b.toString();
    }

    public static String appendFour(StringBuilder b, String s1, String s2, String s3, String s4) {
        b.append(s1).append(s2).append(s3).append(s4);
        return b.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder b, String s2) {
        // getPositionDescription puts the parser's current location text ahead of s2.
        b.append(parser.getPositionDescription()).append(s2);
        return b.toString();
    }

    public static void writeIntToken(int value, PdfDictionary dict, PdfName name) {
        // Stores value as a PdfNumber under name, replacing any entry already there.
        dict.put(name, new PdfNumber(value));
    }

    public static Map copyUnmodifiableMap(HashMap map) {
        // Copies first, so later changes to map do not show through; the copy is shallow, and
        // writes to the result throw UnsupportedOperationException.
        return Collections.unmodifiableMap(new HashMap<>(map));
    }

    public static StringBuilder newBuilderWithParts(int capacity, String part1, int i1, String part2, int i2) {
        // Returns the builder itself so callers can keep appending; for example (8, "w", 3, "h",
        // 4) holds w3h4.
        return new StringBuilder(capacity).append(part1).append(i1).append(part2).append(i2);
    }

    public static void unmodifiableCopy(HashMap base) {
        Collections.unmodifiableMap(new HashMap<>(base));
    }

    public static PdfName newNameTriple(String s1, String s2, String s3) {
        new PdfName(s1, true);
        new PdfName(s2, true);
        return new PdfName(s3, true);
    }

    public static StringBuilder newBuilderPair(String part1, String part2) {
        // A new builder holding part1 then part2, with null parts written as the text null.
        return new StringBuilder().append(part1).append(part2);
    }

    public static PdfName newNamePair(String s1, String s2) {
        new PdfName(s1, true);
        return new PdfName(s2, true);
    }

}
