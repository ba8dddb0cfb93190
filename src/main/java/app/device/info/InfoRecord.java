/*
 * Immutable record of four strings kept in constructor order. The interface getters b, c and d
 * return the second, fourth and third fields, and toString formats all four.
 */
package app.device.info;

public class InfoRecord implements com.alrovan.ipworks3ds.sdk.o.b {
    public InfoRecord(String scheme, String host, String path, String port) {
        this.first = scheme;
        this.second = host;
        this.third = path;
        this.fourth = port;
    }

    @Override
    public String b() {
        return this.second;
    }

    @Override
    public String c() {
        return this.fourth;
    }

    @Override
    public String d() {
        return this.third;
    }

    @Override
    public String toString() {
        // The format text comes from AddressUtils.decodeString and receives the fields first to
        // fourth in that order.
        return String.format(app.format2.AddressUtils.decodeString("", 0, 62, 58), this.first, this.second, this.third, this.fourth);
    }

    //region  --Members--

    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    //endregion
}
