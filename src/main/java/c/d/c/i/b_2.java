package c.d.c.i;

import app.util.StringHelpers;
import com.itextpdf.xmp.XMPException;

public abstract class b_2 {
    public int a = 0;

    /**
     * Flags are checked against d() before they are stored. Any bit outside that mask throws XMPException,
     * so a stays 0.
     */
    public b_2(int flags) throws XMPException {
        this.b(flags);
        this.b(flags);
        this.a = flags;
    }

    public b_2() {
    }

    public void a(int set) throws XMPException {
    }

    // rejects any bit outside the mask returned by d()
    public final void b(int set) throws XMPException {
        // Example: if d() returns 0x0F and set is 0x31, invalid_bits is 0x30 and the message
        // reports "0x30".
        int invalid_bits = set & ~d();
        if (invalid_bits != 0) {
            throw new XMPException(StringHelpers.newBuilder("The option bit(s) 0x").append(Integer.toHexString(invalid_bits)).append(" are invalid!").toString(), 103);
        }
        this.a(set);
    }

    public boolean c(int opt) {
        return (opt & this.a) != 0;
    }

    public abstract int d();

    public void e(int opt, boolean z) {
        // Sets or clears only the given bits, and does not check them against d().
        this.a = z ? this.a | opt : this.a & ~opt;
    }

    @Override
    public String toString() {
        return StringHelpers.newBuilder("0x").append(Integer.toHexString(this.a)).toString();
    }

    @Override
    public boolean equals(Object obj) {
        return this.a == ((b_2)obj).a;
    }

    @Override
    public int hashCode() {
        return this.a;
    }
}
