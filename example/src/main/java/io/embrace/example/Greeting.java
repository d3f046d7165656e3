package io.embrace.example;

/** Matches no directive: the transform writes it unchanged. */
public final class Greeting {
    private Greeting() {}

    public static String text() {
        return "Hello";
    }
}
