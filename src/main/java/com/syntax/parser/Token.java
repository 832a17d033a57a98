package com.syntax.parser;

/**
 * A token read from the input: its kind (see {@link ParserConstants}), text and position.
 */
public class Token {
    public int kind;
    public int beginLine;
    public int beginColumn;
    public String image;
    public Token next;

    @Override
    public String toString() {
        return image;
    }
}
