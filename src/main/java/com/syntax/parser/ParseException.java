package com.syntax.parser;

/**
 * Thrown when the input does not match the grammar. The message names the token found, its
 * position and the tokens that were expected there.
 */
public class ParseException extends Exception {

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(buildMessage(currentToken, expectedTokenSequences, tokenImage));
    }

    public ParseException() {
        super();
    }

    private static String buildMessage(Token current, int[][] expected, String[] images) {
        Token found = current.next != null ? current.next : current;
        StringBuilder text = new StringBuilder("Encountered ");
        text.append(found.kind == 0 ? images[0] : "\"" + found.image + "\"");
        text.append(" at line ").append(found.beginLine).append(", column ").append(found.beginColumn).append('.');
        text.append(expected.length == 1 ? " Was expecting:" : " Was expecting one of:");
        for (int[] sequence : expected) {
            text.append(System.lineSeparator()).append("    ");
            for (int i = 0; i < sequence.length; i++) {
                text.append(i > 0 ? " " : "").append(images[sequence[i]]);
            }
        }
        return text.toString();
    }
}
