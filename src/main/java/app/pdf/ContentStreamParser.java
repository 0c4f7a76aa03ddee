/*
 * Reads the content streams of the form XObjects named in a resources dictionary and turns their
 * filled paths into InkAnnotation shapes scaled to a target size. processContents tokenises each
 * stream and looks up each operator in a static map. Every handler in that map forwards to
 * applyOperator, except that Do returns early when it has operands. applyOperator keeps one
 * InkAnnotation in currentState, adds points on m and c, sets its colour on rg and its x offset on
 * cm, and moves it into paths on f. The scaled coordinates depend on the size fields and on
 * bounds, so these must be set before parsing.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Color;

import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PRTokeniser;
import com.itextpdf.text.pdf.PdfContentParser;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfLiteral;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ContentStreamParser {

    /**
     * Handler for one content operator; operands holds the operator's arguments followed by the
     * operator itself as the last element, as processContents passes it.
     */
    public interface Operator {
        public void apply(ContentStreamParser parser, PdfLiteral operator, List<PdfObject> operands);
    }

    /**
     * The PDF page size and the on-screen size it maps to; x scales by targetWidth / pdfWidth and
     * y by targetHeight / pdfHeight, so a zero pdf size gives infinite or NaN points rather than
     * an exception.
     */
    public float pdfWidth;
    public float pdfHeight;
    public float targetWidth;
    public float targetHeight;

    /**
     * Supplies the rectangles copied onto each shape at m, and the vertical origin that scaled y
     * values are shifted by.
     */
    public final AnnotationBounds bounds;

    /**
     * Page number stamped on the current shape each time an m operator is applied.
     */
    public int page = 0;

    /**
     * Shared by all instances and filled only by a constructor that finds it null; operators with
     * no entry fall back to the DefaultOperator entry.
     */
    public static Map<String, Operator> operators;

    /**
     * Gathers the points of every m and c up to the next "f", which adds it to paths.
     */
    public InkAnnotation currentState = null;
    /**
     * Finished shapes, in the order their f operators appear; one is added each time f closes a
     * state that has at least one point.
     */
    public List<InkAnnotation> paths = new ArrayList<InkAnnotation>();

    /**
     * Forwards to applyOperator, which acts only on cm, m, c, f and rg and ignores every other
     * operator.
     */
    static public class DefaultOperator implements Operator {
        @Override
        public void apply(ContentStreamParser parser, PdfLiteral operator, List<PdfObject> operands) {
             parser.applyOperator(operator, operands);
        }
    }

    /**
     * Same forwarding as DefaultOperator; of the state operators mapped to it, only cm and rg
     * change anything in applyOperator.
     */
    static public class GraphicsStateOperator implements Operator {
        @Override
        public void apply(ContentStreamParser parser, PdfLiteral operator, List<PdfObject> operands) {
            parser.applyOperator(operator, operands);
        }
    }

    /**
     * Of the path operators only m, c and f have an effect in applyOperator; l, re, h and the
     * others add no points.
     */
    static public class PathOperator implements Operator {
        @Override
        public void apply(ContentStreamParser parser, PdfLiteral operator, List<PdfObject> operands) {
            parser.applyOperator(operator, operands);
        }
    }

    /**
     * BI and EI are forwarded, but applyOperator has no case for either, so inline images leave
     * the state unchanged.
     */
    static public class InlineImageOperator implements Operator {
        @Override
        public void apply(ContentStreamParser parser, PdfLiteral operator, List<PdfObject> operands) {
            parser.applyOperator(operator, operands);
        }
    }

    static public class XObjectOperator implements Operator {
        @Override
        public void apply(ContentStreamParser parser, PdfLiteral operator, List<PdfObject> operands) {
            // The list always ends with the operator, so a Do with its name operand has two
            // entries and returns here; only a bare Do reaches applyOperator, which has no case
            // for it.
            if (operands.size() > 1) {
                return;
            }
            parser.applyOperator(operator, operands);
        }
    }

    public ContentStreamParser(Context context, int page, AnnotationBounds bounds, float pdfWidth, float pdfHeight,
                               float targetWidth, float targetHeight) {
        if (operators == null) {
            operators = new HashMap<String, Operator>();
            Operator op = new DefaultOperator();
            // Stored under a key that is not a PDF operator, so it is reached only through the
            // fallback lookup in processContents.
            operators.put("DefaultOperator", op);
            op = new PathOperator();
            operators.put("m", op);
            operators.put("l", op);
            operators.put("c", op);
            operators.put("v", op);
            operators.put("y", op);
            operators.put("h", op);
            operators.put("re", op);
            operators.put("S", op);
            operators.put("s", op);
            operators.put("f", op);
            operators.put("F", op);
            operators.put("f*", op);
            operators.put("B", op);
            operators.put("B*", op);
            operators.put("b", op);
            operators.put("b*", op);
            operators.put("n", op);
            operators.put("W", op);
            operators.put("W*", op);
            op = new GraphicsStateOperator();
            operators.put("q", op);
            operators.put("Q", op);
            operators.put("w", op);
            operators.put("J", op);
            operators.put("j", op);
            operators.put("M", op);
            operators.put("d", op);
            operators.put("ri", op);
            operators.put("i", op);
            operators.put("gs", op);
            operators.put("cm", op);
            operators.put("g", op);
            operators.put("G", op);
            operators.put("rg", op);
            operators.put("RG", op);
            operators.put("k", op);
            operators.put("K", op);
            operators.put("cs", op);
            operators.put("CS", op);
            operators.put("sc", op);
            operators.put("SC", op);
            operators.put("scn", op);
            operators.put("SCN", op);
            operators.put("sh", op);
            op = new XObjectOperator();
            operators.put("Do", op);
            op = new InlineImageOperator();
            operators.put("BI", op);
            operators.put("EI", op);
        }
        this.page = page;
        this.bounds = bounds;
        this.pdfWidth = pdfWidth;
        this.pdfHeight = pdfHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    /**
     * Handles only the streams listed under the XObject entry of resources and returns at once
     * when that entry is missing. The first stream that fails to decode or parse ends the whole
     * call with an unchecked ExceptionConverter, and shapes already collected stay in paths.
     */
    public void processContents(PdfDictionary resources) {
        resources.getAsDict(PdfName.RESOURCES);

        HashSet<PdfDictionary> processed = new HashSet<>();

        PdfDictionary xObjects = resources.getAsDict(PdfName.XOBJECT);
        if (xObjects == null) {
            return;
        }

        for (PdfName name : xObjects.getKeys()) {
            PRStream stream = (PRStream) xObjects.getAsStream(name);
            if (stream == null) {
                // The xobject with this name is missing, so we do nothing
                continue;
            }
            try {
                // getStreamBytes returns the stream data with its filters applied, so the
                // tokeniser sees plain content operators.
                byte[] content = PdfReader.getStreamBytes(stream);
                PRTokeniser tokeniser = new PRTokeniser(new RandomAccessFileOrArray(content));
                PdfContentParser contentParser = new PdfContentParser(tokeniser);

                ArrayList<PdfObject> operands = new ArrayList<>();
                // parse fills operands with one operator's arguments followed by the operator and
                // returns that list; an empty list means the stream has ended.
                while (contentParser.parse(operands).size() > 0) {
                    PdfLiteral operator = (PdfLiteral) operands.get(operands.size() - 1);
                    // Looked up by the operator's text, for example "re" or "rg".
                    Operator operation = operators.get(operator.toString());
                    if (operation == null) {
                        operation = operators.get("DefaultOperator");
                    }
                    operation.apply(this, operator, operands);
                }
            } catch (Exception e) {
                // ExceptionConverter is a RuntimeException, so callers see an unchecked exception
                // wrapping the original one.
                throw new ExceptionConverter(e);
            }
        }
    }

    /**
     * Updates currentState for the few operators it knows, reading operands by position. An
     * operator with fewer operands than the index read throws IndexOutOfBoundsException, and a
     * non-numeric operand that is parsed without a number check throws NumberFormatException.
     */
    public void applyOperator(PdfLiteral operator, List operands) {
        // cm carries the six matrix values a b c d e f; only e, the horizontal translation at
        // index 4, is kept, as the shape's offsetX.
        if (operator.toString().equals("cm")) {
            if (currentState == null) {
                currentState = new InkAnnotation();
            }
            PdfObject translateX = (PdfObject) operands.get(4);
            currentState.offsetX = Float.parseFloat(translateX.toString());

        } else if (operator.toString().equals("m")) {
            if (currentState == null) {
                currentState = new InkAnnotation();
            }
            // Each m restamps page, stroke width and rectangles, which also fills in a state that
            // f created with only colour and offset copied.
            currentState.page = this.page;
            currentState.strokeWidth = 1;
            currentState.pdfRect = bounds.pdfRect;
            currentState.bounds = bounds.bounds;
            PdfObject x = (PdfObject) operands.get(0);
            PdfObject y = (PdfObject) operands.get(1);
            float pointX = 0;
            float pointY = 0;

            // Transform points to displayed scale
            float originY = bounds.bounds.top - bounds.bounds.height();
            // For example, y = 100, targetHeight = 800, pdfHeight = 400 and originY = 0 give 200.
            // Parsing runs before the isNumber check, so a non-numeric y throws here.
            float scaledY = (Float.parseFloat(y.toString()) * targetHeight / pdfHeight) + originY;

            // A non-numeric x leaves 0, and unlike y it is only parsed after the number check.
            if (x.isNumber()) {
                // For example, x = 50, targetWidth = 600 and pdfWidth = 300 give 100.
                pointX = (Float.parseFloat(x.toString()) * targetWidth) / pdfWidth;
            }
            if (y.isNumber()) {
                pointY = scaledY;
            }
            // Each m starts another subpath inside the same shape; points from several subpaths
            // collect in one list until the next f.
            currentState.points.add(new PointScale(pointX, pointY));

        } else if (operator.toString().equals("c")) {
            // c gives two control points and an end point, stored in that order as plain points,
            // so the curve is kept as its control polygon rather than sampled.
            PdfObject x1 = (PdfObject) operands.get(0);
            PdfObject y1 = (PdfObject) operands.get(1);
            PdfObject x2 = (PdfObject) operands.get(2);
            PdfObject y2 = (PdfObject) operands.get(3);
            PdfObject x3 = (PdfObject) operands.get(4);
            PdfObject y3 = (PdfObject) operands.get(5);

            float x1Point = 0;
            float y1Point = 0;
            float x2Point = 0;
            float y2Point = 0;
            float x3Point = 0;
            float y3Point = 0;

            // Curve points are dropped when no m, cm or rg has created a state yet.
            if (currentState != null) {
                // Transform points to displayed scale
                float originY = bounds.bounds.top - bounds.bounds.height();
                // Same mapping as for m; for example y1 = 50 with targetHeight 800, pdfHeight 400
                // and originY 10 gives 110.
                float scaledY1 = (Float.parseFloat(y1.toString()) * targetHeight / pdfHeight) + originY;
                if (x1.isNumber()) {
                    x1Point = (Float.parseFloat(x1.toString()) * targetWidth) / pdfWidth;
                }
                if (y1.isNumber()) {
                    y1Point = scaledY1;
                }
                currentState.points.add(new PointScale(x1Point, y1Point));

                // Transform points to displayed scale
                originY = bounds.bounds.top - bounds.bounds.height();
                float scaledY2 = (Float.parseFloat(y2.toString()) * targetHeight / pdfHeight) + originY;
                if (x2.isNumber()) {
                    x2Point = (Float.parseFloat(x2.toString()) * targetWidth) / pdfWidth;
                }
                if (y2.isNumber()) {
                    y2Point = scaledY2;
                }
                currentState.points.add(new PointScale(x2Point, y2Point));

                // Transform points to displayed scale
                originY = bounds.bounds.top - bounds.bounds.height();
                float scaledY3 = (Float.parseFloat(y3.toString()) * targetHeight / pdfHeight) + originY;
                if (x3.isNumber()) {
                    x3Point = (Float.parseFloat(x3.toString()) * targetWidth) / pdfWidth;
                }
                if (y3.isNumber()) {
                    y3Point = scaledY3;
                }
                currentState.points.add(new PointScale(x3Point, y3Point));
            }
        }
        else if (operator.toString().equals("f")) {
            // A fill ends a shape that has points; the next shape starts a state of its own with
            // the same colour and x offset.
            if (currentState != null && !currentState.points.isEmpty()) {
                this.paths.add(currentState);
                // The new state has no points, page or rectangles until the next m sets them; an f
                // with no points leaves the current state as it is.
                InkAnnotation next = new InkAnnotation();
                next.color = currentState.color;
                next.offsetX = currentState.offsetX;
                currentState = next;
            }
        } else if (operator.toString().equals("rg")) {
            if (currentState == null) {
                currentState = new InkAnnotation();
            }

            // Each component stays 0 when its operand is not a number.
            float red = 0;
            float green = 0;
            float blue = 0;

            if (((PdfObject) operands.get(0)).isNumber()) {
                red = Float.parseFloat(((PdfObject) operands.get(0)).toString());
            }
            if (((PdfObject) operands.get(1)).isNumber()) {
                green = Float.parseFloat(((PdfObject) operands.get(1)).toString());
            }
            if (((PdfObject) operands.get(2)).isNumber()) {
                blue = Float.parseFloat(((PdfObject) operands.get(2)).toString());
            }
            // Each 0..1 component is scaled to 0..255 and truncated, so 0.5 becomes 127; alpha is
            // fixed at 200 whatever the PDF sets, and components are not clamped.
            currentState.color = Color.argb(200, (int) (red * 255), (int) (green * 255), (int) (blue * 255));
        }
    }
}
