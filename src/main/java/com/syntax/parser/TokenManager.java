package com.syntax.parser;

import com.sun.el.parser.ELParserTokenManager;
import com.sun.el.parser.TokenMgrError;

import javax.el.ELException;

/**
 * Splits the input into tokens with the served EL lexer and hands them back as this package's
 * {@link Token}s. A lexical error surfaces as an {@link ELException}.
 */
public class TokenManager {
    private final ELParserTokenManager lexer;

    public TokenManager(CharStream charStream) {
        lexer = new ELParserTokenManager(charStream.stream);
    }

    public void reinit(CharStream charStream) {
        lexer.ReInit(charStream.stream);
    }

    public Token nextToken() {
        com.sun.el.parser.Token source;
        try {
            source = lexer.getNextToken();
        } catch (TokenMgrError e) {
            throw new ELException(e.getMessage());
        }
        Token token = new Token();
        token.kind = source.kind;
        token.image = source.image;
        token.beginLine = source.beginLine;
        token.beginColumn = source.beginColumn;
        return token;
    }
}
