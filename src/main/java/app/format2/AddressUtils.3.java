package app.format2;

public class AddressUtils {

    // Formats the three values with an empty leading text.
    public static String fromThreeInts(int first, int second, int third) {
        return decodeString("",
                first, second, third);
    }
}
