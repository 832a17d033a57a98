/*
 * Holds the character source that TokenManager hands to the EL lexer. Each constructor wraps a
 * byte stream with its encoding, or a reader, in one SimpleCharStream. The reinit methods point
 * that same object at new input, so a lexer built on it can be reused.
 */
package com.syntax.parser;

import com.sun.el.parser.SimpleCharStream;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The character input of the parser, read by the served EL lexer's character stream.
 */
public class CharStream {
    /**
     * Package-private so TokenManager can pass it to the lexer. It is final, so re-initialising
     * changes the input of the one object the lexer holds.
     */
    final SimpleCharStream stream;

    /**
     * startLine and startColumn set the position of the first character, which the lexer copies
     * into each token's beginLine and beginColumn.
     */
    public CharStream(InputStream input, String encoding, int startLine, int startColumn)
            throws UnsupportedEncodingException {
        stream = new SimpleCharStream(input, encoding, startLine, startColumn);
    }

    public CharStream(Reader reader, int startLine, int startColumn) {
        stream = new SimpleCharStream(reader, startLine, startColumn);
    }

    public void reinitStream(InputStream input, String encoding, int startLine, int startColumn)
            throws UnsupportedEncodingException {
        stream.ReInit(input, encoding, startLine, startColumn);
    }

    public void reinitReader(Reader reader, int startLine, int startColumn) {
        stream.ReInit(reader, startLine, startColumn);
    }
}
