/*
 * Checks the tree the expression parser builds for text mixed with ${...} expressions, and the
 * ELException it throws on bad input. Nodes are compared through their toString forms, their child
 * indexes and their parent links. A second test reads two messages, one raw and one formatted,
 * from the message bundle.
 */
package com.syntax.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.messages.util.MessageBundle;

import javax.el.ELException;

import org.junit.jupiter.api.Test;

class QueryParserTest {

    @Test
    void parsesTextAndExpressionsAndRejectsBadInput() throws Exception {
        Node root = QueryParser.parseString("Hello ${user.name}!");
        // The text on each side of the expression becomes a Statement node, giving three children
        // in source order.
        assertEquals(3, root.getChildCount());
        assertEquals("Statement[Hello ]", root.getChild(0).toString());
        assertEquals("Statement[!]", root.getChild(2).toString());
        Node literal = root.getChild(1).getChild(0);
        assertEquals("Block/Literal", root.getChild(1) + "/" + literal);
        assertEquals("Name[user] ValueAccess[name]", literal.getChild(0) + " " + literal.getChild(1));

        // Multiplication binds tighter: b * 2 is the second child of the addition node, and its
        // parent link points back to it.
        Node sum = QueryParser.parseString("${a + b * 2}").getChild(0).getChild(0);
        assertEquals("GroupInvoke", sum.toString());
        assertEquals("Name[a]", sum.getChild(0).toString());
        Node product = sum.getChild(1);
        assertEquals("Entry", product.toString());
        assertEquals(sum, product.getParent());
        assertEquals("Int[2]", product.getChild(1).toString());

        ELException error = assertThrows(ELException.class, () -> QueryParser.parseString("${a +}"));
        // Column 6 is the closing brace right after the plus sign; the message lists the tokens
        // that could have come there, among them <IDENTIFIER>.
        assertTrue(error.getMessage().contains("Encountered \"}\" at line 1, column 6"), error.getMessage());
        assertTrue(error.getMessage().contains("<IDENTIFIER>"), error.getMessage());
    }

    @Test
    void messageBundleReadsTheElMessages() {
        assertEquals("Cannot convert {0} of type {1} to {2}", MessageBundle.getMessage("error.convert"));
        // The single argument fills the quoted {0} placeholder of the message pattern.
        assertEquals("Problems calling function 'f'", MessageBundle.formatMessage("error.function", "f"));
    }
}
