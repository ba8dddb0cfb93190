package app.format;

public class EmptyMarker {
}
