package com.syntax.parser;

import com.sun.el.parser.ELParserConstants;

/**
 * Token kinds and their printable images. The expression language's lexer comes from the
 * served EL implementation, so its kinds (0 EOF, 1 literal text, 2 "${", ... 58 identifier) and
 * {@code tokenImage} are the ones used here.
 */
public interface ParserConstants extends ELParserConstants {
}
