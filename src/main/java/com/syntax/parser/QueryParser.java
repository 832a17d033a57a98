/*
 * Builds a node tree from a character source by recursive descent. Each parse method peeks one
 * token through fetchNextKind, which caches the kind in nextTokenKind, and takes tokens with
 * consumeToken. Each method opens and closes scopes on the shared nodeBuilder, so a node that
 * finishes lands under the scope that was open when it closed. Where one token cannot settle a
 * choice, the lookahead methods walk ahead over the same linked token list with the scan methods,
 * leaving lastToken where it is, and record the scan in lookaheadStacks. Decision points stamp
 * choiceGens with tokenCount when they take their default branch. On a mismatch,
 * generateParseError turns those stamps, the choice masks and a replay of recent lookaheads into
 * the expected-token sequences of a ParseException.
 */
package com.syntax.parser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class QueryParser implements TreeConstants, ParserConstants {

    /**
     * Shared by every parse method. Scopes opened on it must be closed or cleared in reverse order
     * of opening, and the flag-plus-finally blocks in each method keep that order on both the
     * normal and the failing path.
     */
    protected NodeBuilder nodeBuilder;
    public TokenManager tokenSource;
    CharStream charStream;
    /**
     * The most recently consumed token. It starts as an empty sentinel, and its next links hold
     * every token read so far, so lookahead scans and tokenAt can look past it without consuming.
     */
    public Token lastToken;
    /**
     * Set by fetchNextKind to lastToken.next when that link already existed. It is left null when
     * fetchNextKind had to pull a new token.
     */
    public Token peekToken;
    /**
     * Cached kind of the token after lastToken, or -1 when it must be read again. consumeToken and
     * advanceToken reset it to -1, so the first peek after each consume fetches afresh.
     */
    private int nextTokenKind;
    /**
     * Cursor of the running lookahead scan. Together with scanLastPos it lets jjScanToken tell a
     * step onto a new token from a replay over tokens this scan already read before it
     * backtracked.
     */
    private Token scanPos;
    private Token scanLastPos;
    /**
     * How many new tokens the running scan may still read. jjScanToken decrements it only when it
     * steps past scanLastPos, and it throws lookaheadError when a match arrives with the value at
     * 0.
     */
    private int lookaheadLimit;
    /**
     * Count of tokens consumed with the expected kind. It is the clock against which the
     * choiceGens stamps and the ParseState generations are compared.
     */
    private int tokenCount;
    /**
     * One slot per decision point, holding the tokenCount at which that point last took its
     * default branch, or -1 if it never did. generateParseError reads only the slots equal to the
     * current tokenCount, because only those describe choices open at the failing token.
     */
    private final int[] choiceGens = new int[53];
    /**
     * Per decision point i, bit j of choiceMask1[i] marks token kind j as acceptable there, and
     * bit j of choiceMask2[i] marks kind 32 + j.
     */
    private static int[] choiceMask1;
    private static int[] choiceMask2;
    /**
     * One chain of ParseState per lookahead method. Index 0 belongs to lookaheadStatement, 1 to
     * lookaheadDeclaration, 2 to lookaheadArguments, 3 to lookaheadExpression and 4 to
     * lookaheadTarget, and the switch in generateExpectedList relies on the same order.
     */
    private final ParseState[] lookaheadStacks = new ParseState[5];
    /**
     * True only while generateExpectedList replays scans. It makes jjScanToken record each scanned
     * kind together with its distance from lastToken.
     */
    private boolean generatingExpected = false;
    /**
     * Matched consumptions since the last sweep of stale lookahead states. consumeToken sweeps and
     * resets it once it passes 100.
     */
    private int rescanCount = 0;
    /**
     * A single instance allocated up front and thrown to end a scan that reached its limit, so
     * ending a scan creates no new exception object.
     */
    private final LookaheadException lookaheadError = new LookaheadException();
    /**
     * Expected-token sequences gathered for the next ParseException. generateParseError clears the
     * list and then refills it.
     */
    private List<int[]> expectedSequences = new ArrayList<>();
    private int[] currentSequence;
    /**
     * The kind consumeToken wanted when it failed, or -1. generateParseError marks it as expected
     * and puts it back to -1.
     */
    private int expectedKind = -1;
    /**
     * Kinds of the sequence being collected during replay, one per position after lastToken.
     * addExpectedSequence drops positions at or beyond the buffer's length of 100.
     */
    private int[] sequenceBuffer = new int[100];
    private int sequenceLength;

    static {
        // The masks are filled once, when the class loads, before any instance can raise a parse
        // error that reads them.
        initTokenKinds();
        initTokenMasks();
    }

    /**
     * Parses the given string into a tree of nodes.
     */
    public static Node parseString(String input) throws javax.el.ELException {
        try {
            // A new parser per call, so no tokens, builder state or lookahead records carry over
            // between strings. Only ParseException becomes an ELException, keeping just its
            // message; runtime exceptions and errors from the parser pass through unchanged.
            return new QueryParser(new StringReader(input)).parseRoot();
        } catch (ParseException e) {
            throw new javax.el.ELException(e.getMessage());
        }
    }

    /**
     * Loops over top-level items until the next token is none of kinds 1, 2 and 3. That token must
     * then be kind 0: consumeToken throws for anything else, and only after that match is the root
     * closed and returned. Example: kinds 1, 3, 0 parse a statement, then a declaration, then
     * finish.
     */
    public final RootNode parseRoot() throws ParseException {
        RootNode n1 = new RootNode(0);
        // True while the root scope is still open. The catch and finally blocks read it to choose
        // between clearing, popping and closing.
        boolean b = true;
        nodeBuilder.openScope(n1);
        try {
            while (true) {
                // A -1 means the token after lastToken has not been looked at since the last
                // consume, so it is fetched before the switch.
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 1:
                    case 2:
                    case 3:
                        if (nextTokenKind == -1) {
                            nextTokenKind = fetchNextKind();
                        }
                        // The outer switch has already narrowed the kind to 1, 2 or 3. This switch
                        // picks the matching method, and continue goes back for the next top-level
                        // item.
                        switch (nextTokenKind) {
                            case 1:
                                parseStatement();
                                continue;
                            case 2:
                                parseBlock();
                                continue;
                            case 3:
                                parseDeclaration();
                                continue;
                            default:
                                choiceGens[1] = tokenCount;
                                consumeToken(-1);
                                throw new ParseException();
                        }
                    default:
                        // The stamp comes before consumeToken(0). That way, if the token is not
                        // kind 0, the error report can also list the kinds this loop accepted at
                        // the same token.
                        choiceGens[0] = tokenCount;
                        consumeToken(0);
                        nodeBuilder.closeScope(n1, true);
                        b = false;
                        return n1;
                }
            }
        } catch (Throwable t) {
            // A true flag means the failure came before the root was closed, so its open scope is
            // discarded. Otherwise the root had already been closed and pushed, so it is popped
            // back off.
            if (b) {
                nodeBuilder.clearScope(n1);
                b = false;
            } else {
                nodeBuilder.popNode();
            }
            // Among checked exceptions the try body can only throw ParseException. Anything that
            // is neither a RuntimeException nor a ParseException must therefore be an Error, which
            // is why the final cast holds.
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Wraps a single kind-1 token in a StatementNode that carries the token's image. The scope is
     * closed before setImage, and the flag is lowered so the finally does not close it again.
     * There is no catch: if consumeToken throws, the flag is still true, and the finally closes
     * the empty scope before the ParseException leaves.
     */
    public final void parseStatement() throws ParseException {
        StatementNode n1 = new StatementNode(1);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t = null;
        try {
            t = consumeToken(1);
            nodeBuilder.closeScope(n1, true);
            b1 = false;
            n1.setImage(t.image);
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Matches kind 3, an expression list and kind 10 under a DeclarationNode. The flag stays true
     * on success, so the finally is what closes the node. On failure the catch clears the scope
     * and lowers the flag, so the finally then does nothing.
     */
    public final void parseDeclaration() throws ParseException {
        DeclarationNode n1 = new DeclarationNode(2);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(3);
            parseExpressionList();
            consumeToken(10);
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Same shape as parseDeclaration, but it opens on kind 2 and produces a BlockNode. Both
     * methods close on kind 10.
     */
    public final void parseBlock() throws ParseException {
        BlockNode n1 = new BlockNode(3);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(2);
            parseExpressionList();
            consumeToken(10);
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    public final void parseExpressionList() throws ParseException {
        // An alias, so callers reach the sequence rule through one name. The scan side mirrors it
        // with scanExpressionList.
        parseSequence();
    }

    /**
     * Parses terms separated by kind 26 and folds them to the left. Each separator opens a
     * SequenceNode that is closed over two nodes: the result so far and the next term. For terms
     * a, b, c the tree is Sequence(Sequence(a, b), c).
     */
    public final void parseSequence() throws ParseException {
        parseTerm();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 26:
                    break;
                default:
                    // Stamped when no separator follows, so an error at this token can report kind
                    // 26 as a possible alternative.
                    choiceGens[2] = tokenCount;
                    return;
            }
            // The separator is consumed before the SequenceNode scope opens, so only the
            // right-hand term is parsed inside it. The arity of 2 passed at close counts that term
            // plus the left operand built before the scope opened.
            consumeToken(26);
            SequenceNode n2 = new SequenceNode(5);
            boolean b2 = true;
            nodeBuilder.openScope(n2);
            try {
                parseTerm();
            } catch (Throwable t) {
                if (b2) {
                    nodeBuilder.clearScope(n2);
                    b2 = false;
                } else {
                    nodeBuilder.popNode();
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                if (t instanceof ParseException) {
                    throw (ParseException)t;
                }
                throw (Error)t;
            } finally {
                if (b2) {
                    nodeBuilder.closeScopeWithArity(n2, 2);
                }
            }
        }
    }

    /**
     * Chooses between a group and an assignable unary expression. lookaheadStatement(3) runs the
     * group scan over at most three new tokens, and parseGroup is used only if that scan fits.
     * Otherwise the token must start a unary expression, and an optional kind 56 recurses into
     * parseTerm. So a 56 b 56 c nests to the right as Assign(a, Assign(b, c)).
     */
    public final void parseTerm() throws ParseException {
        if (lookaheadStatement(3)) {
            parseGroup();
        } else {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                // These kinds are the ones that can begin parseUnary, matching the starts accepted
                // by parsePrimary. parseGroup, parseArgument, parseCondition, parseWhile and
                // parseIndexedAccess repeat the same list, so a change here must be made in all of
                // them.
                case 9:
                case 11:
                case 12:
                case 14:
                case 16:
                case 17:
                case 18:
                case 20:
                case 22:
                case 39:
                case 40:
                case 45:
                case 49:
                case 58:
                    parseUnary();
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind)
                    {
                        case 56: {
                            // The kind-56 token is consumed before AssignNode opens. Only the
                            // right-hand term is parsed inside the scope, and the arity of 2 also
                            // covers the unary parsed above.
                            consumeToken(56);
                            AssignNode n3 = new AssignNode(6);
                            boolean b3 = true;
                            nodeBuilder.openScope(n3);
                            try {
                                parseTerm();
                            } catch (Throwable t) {
                                if (b3) {
                                    nodeBuilder.clearScope(n3);
                                    b3 = false;
                                } else {
                                    nodeBuilder.popNode();
                                }
                                if (t instanceof RuntimeException) {
                                    throw (RuntimeException)t;
                                }
                                if (t instanceof ParseException) {
                                    throw (ParseException)t;
                                }
                                throw (Error)t;
                            } finally {
                                if (b3) {
                                    nodeBuilder.closeScopeWithArity(n3, 2);
                                }
                            }
                            break;
                        }
                        default:
                            // No kind 56 follows, so the unary alone is the term and nothing more
                            // is consumed.
                            choiceGens[3] = tokenCount;
                            break;
                    }
                    break;
                default:
                    // Neither the group lookahead nor any unary start fits this token. The stamp
                    // lets the report include the kinds recorded for this point.
                    choiceGens[4] = tokenCount;
                    // Passing -1 leaves expectedKind negative, so generateParseError adds no
                    // single kind of its own and reports only the stamped alternatives. When the
                    // token's kind is not -1, consumeToken throws that detailed exception before
                    // the bare one below is reached.
                    consumeToken(-1);
                    throw new ParseException();
            }
        }
    }

    /**
     * Parses parameters, then kind 57, then a body under one GroupNode. The body is either another
     * group, chosen by lookaheadDeclaration(3), or a unary expression. Because the nested case
     * recurses, params p, 57, params q, 57, x builds Group(p, Group(q, x)).
     */
    public final void parseGroup() throws ParseException {
        GroupNode n1 = new GroupNode(7);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            parseParameters();
            consumeToken(57);
            if (lookaheadDeclaration(3)) {
                parseGroup();
            } else {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 22:
                    case 39:
                    case 40:
                    case 45:
                    case 49:
                    case 58:
                        parseUnary();
                        break;
                    default:
                        choiceGens[5] = tokenCount;
                        consumeToken(-1);
                        throw new ParseException();
                }
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Accepts either a bare kind-58 name or kind 20, zero or more names separated by kind 25, and
     * kind 21. Both forms are wrapped in a GroupParametersNode, so the empty pair 20 21 yields a
     * node with no children.
     */
    public final void parseParameters() throws ParseException {
        GroupParametersNode n1 = new GroupParametersNode(8);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 20:
                    consumeToken(20);
                    // The labelled block lets the empty-list case and the end of a list both jump
                    // straight to the closing kind 21.
                    outer: {
                        if (nextTokenKind == -1) {
                            nextTokenKind = fetchNextKind();
                        }
                        switch (nextTokenKind)
                        {
                            case 58:
                                break;
                            default:
                                choiceGens[7] = tokenCount;
                                break outer;
                        }
                        parseName();
                        while (true) {
                            if (nextTokenKind == -1) {
                                nextTokenKind = fetchNextKind();
                            }
                            switch (nextTokenKind)
                            {
                                case 25:
                                    break;
                                default:
                                    // The stamp is made when no kind 25 follows a name. An error
                                    // on the closing token can then list both 25 and 21.
                                    choiceGens[6] = tokenCount;
                                    break outer;
                            }
                            consumeToken(25);
                            parseName();
                        }
                    }
                    consumeToken(21);
                    break;
                case 58:
                    parseName();
                    break;
                default:
                    choiceGens[8] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Parses an equality expression and, if kind 50 follows, two unary expressions separated by
     * kind 24. The first branch is parsed before the ChoiceNode scope opens and the second inside
     * it, and the arity of 3 gathers the condition, the first branch and the second. Both branches
     * recurse, so c 50 a 24 d 50 b 24 e nests the second choice inside the last branch.
     */
    public final void parseUnary() throws ParseException {
        parseEquality();
        if (nextTokenKind == -1) {
            nextTokenKind = fetchNextKind();
        }
        switch (nextTokenKind)
        {
            case 50: {
                consumeToken(50);
                parseUnary();
                consumeToken(24);
                ChoiceNode n3 = new ChoiceNode(9);
                boolean b3 = true;
                nodeBuilder.openScope(n3);
                try {
                    parseUnary();
                } catch (Throwable t) {
                    if (b3) {
                        nodeBuilder.clearScope(n3);
                        b3 = false;
                    } else {
                        nodeBuilder.popNode();
                    }
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    }
                    if (t instanceof ParseException) {
                        throw (ParseException)t;
                    }
                    throw (Error)t;
                } finally {
                    if (b3) {
                        nodeBuilder.closeScopeWithArity(n3, 3);
                    }
                }
                break;
            }
            default:
                // Without kind 50 the equality expression is returned as it is, and no ChoiceNode
                // is made.
                choiceGens[9] = tokenCount;
                break;
        }
    }

    /**
     * Left fold over kinds 43 and 44 between relational operands. Both kinds build the same
     * EqualityNode type, and this method does not store which of the two operator tokens was seen.
     */
    public final void parseEquality() throws ParseException {
        parseRelational();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 43:
                case 44:
                    break;
                default:
                    choiceGens[10] = tokenCount;
                    return;
            }
            // The same cached kind is dispatched again to consume the exact operator token, still
            // before the node scope opens.
            switch (nextTokenKind) {
                case 43:
                    consumeToken(43);
                    break;
                case 44:
                    consumeToken(44);
                    break;
                default:
                    choiceGens[11] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
            EqualityNode n3 = new EqualityNode(10);
            boolean b3 = true;
            nodeBuilder.openScope(n3);
            try {
                parseRelational();
            } catch (Throwable t) {
                if (b3) {
                    nodeBuilder.clearScope(n3);
                    b3 = false;
                } else {
                    nodeBuilder.popNode();
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                if (t instanceof ParseException) {
                    throw (ParseException)t;
                }
                throw (Error)t;
            } finally {
                if (b3) {
                    nodeBuilder.closeScopeWithArity(n3, 2);
                }
            }
        }
    }

    /**
     * Same left fold as parseEquality, one level tighter, over kinds 41 and 42, building
     * RelationalNode pairs from additive operands. Example: a 41 b 42 c gives
     * Relational(Relational(a, b), c).
     */
    public final void parseRelational() throws ParseException {
        parseAdditive();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 41:
                case 42:
                    break;
                default:
                    choiceGens[12] = tokenCount;
                    return;
            }
            switch (nextTokenKind) {
                case 41:
                    consumeToken(41);
                    break;
                case 42:
                    consumeToken(42);
                    break;
                default:
                    choiceGens[13] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
            RelationalNode n3 = new RelationalNode(11);
            boolean b3 = true;
            nodeBuilder.openScope(n3);
            try {
                parseAdditive();
            } catch (Throwable t) {
                if (b3) {
                    nodeBuilder.clearScope(n3);
                    b3 = false;
                } else {
                    nodeBuilder.popNode();
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                if (t instanceof ParseException) {
                    throw (ParseException)t;
                }
                throw (Error)t;
            } finally {
                if (b3) {
                    nodeBuilder.closeScopeWithArity(n3, 2);
                }
            }
        }
    }

    /**
     * Left fold over multiplicative operands. Kinds 35 and 36 build AdditiveFirstNode, and kinds
     * 37 and 38 build AdditiveSecondNode. All four bind equally, so a 35 b 37 c gives
     * Second(First(a, b), c).
     */
    public final void parseAdditive() throws ParseException {
        parseMultiplicative();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 35:
                case 36:
                case 37:
                case 38:
                    break;
                default:
                    choiceGens[14] = tokenCount;
                    return;
            }
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 35:
                case 36: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 35:
                            consumeToken(35);
                            break;
                        case 36:
                            consumeToken(36);
                            break;
                        default:
                            choiceGens[15] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    AdditiveFirstNode n3 = new AdditiveFirstNode(12);
                    boolean b3 = true;
                    nodeBuilder.openScope(n3);
                    try {
                        parseMultiplicative();
                    } catch (Throwable t) {
                        if (b3) {
                            nodeBuilder.clearScope(n3);
                            b3 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b3) {
                            nodeBuilder.closeScopeWithArity(n3, 2);
                        }
                    }
                    // continue goes back to the guard, so any run of operators, mixed between the
                    // two pairs, keeps folding into the left operand.
                    continue;
                }
                case 37:
                case 38: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 37:
                            consumeToken(37);
                            break;
                        case 38:
                            consumeToken(38);
                            break;
                        default:
                            choiceGens[16] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    AdditiveSecondNode n5 = new AdditiveSecondNode(13);
                    boolean b5 = true;
                    nodeBuilder.openScope(n5);
                    try {
                        parseMultiplicative();
                    } catch (Throwable t) {
                        if (b5) {
                            nodeBuilder.clearScope(n5);
                            b5 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b5) {
                            nodeBuilder.closeScopeWithArity(n5, 2);
                        }
                    }
                    continue;
                }
                default:
                    choiceGens[17] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
        }
    }

    /**
     * Four operator pairs at one precedence level over power operands. 27/28, 29/30, 31/32 and
     * 33/34 build the First, Second, Third and Fourth multiplicative node types. The node ids
     * passed to the constructors (15, 14, 17, 16) and the choiceGens slots (20, 19, 22, 21) do not
     * follow the case order, so keep each id paired with its own node type when editing.
     */
    public final void parseMultiplicative() throws ParseException {
        parsePower();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    break;
                default:
                    // Stamped when none of the eight operator kinds follows, so an error here can
                    // list all of them.
                    choiceGens[18] = tokenCount;
                    return;
            }
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 27:
                case 28: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 27:
                            consumeToken(27);
                            break;
                        case 28:
                            consumeToken(28);
                            break;
                        default:
                            choiceGens[20] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    MultiplicativeFirstNode n3 = new MultiplicativeFirstNode(15);
                    boolean b3 = true;
                    nodeBuilder.openScope(n3);
                    try {
                        parsePower();
                    } catch (Throwable t) {
                        if (b3) {
                            nodeBuilder.clearScope(n3);
                            b3 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b3) {
                            nodeBuilder.closeScopeWithArity(n3, 2);
                        }
                    }
                    continue;
                }
                case 29:
                case 30: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 29:
                            consumeToken(29);
                            break;
                        case 30:
                            consumeToken(30);
                            break;
                        default:
                            choiceGens[19] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    MultiplicativeSecondNode n5 = new MultiplicativeSecondNode(14);
                    boolean b5 = true;
                    nodeBuilder.openScope(n5);
                    try {
                        parsePower();
                    } catch (Throwable t) {
                        if (b5) {
                            nodeBuilder.clearScope(n5);
                            b5 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b5) {
                            nodeBuilder.closeScopeWithArity(n5, 2);
                        }
                    }
                    continue;
                }
                case 31:
                case 32: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 31:
                            consumeToken(31);
                            break;
                        case 32:
                            consumeToken(32);
                            break;
                        default:
                            choiceGens[22] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    MultiplicativeThirdNode n7 = new MultiplicativeThirdNode(17);
                    boolean b7 = true;
                    nodeBuilder.openScope(n7);
                    try {
                        parsePower();
                    } catch (Throwable t) {
                        if (b7) {
                            nodeBuilder.clearScope(n7);
                            b7 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b7) {
                            nodeBuilder.closeScopeWithArity(n7, 2);
                        }
                    }
                    continue;
                }
                case 33:
                case 34: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 33:
                            consumeToken(33);
                            break;
                        case 34:
                            consumeToken(34);
                            break;
                        default:
                            choiceGens[21] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    MultiplicativeFourthNode n9 = new MultiplicativeFourthNode(16);
                    boolean b9 = true;
                    nodeBuilder.openScope(n9);
                    try {
                        parsePower();
                    } catch (Throwable t) {
                        if (b9) {
                            nodeBuilder.clearScope(n9);
                            b9 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b9) {
                            nodeBuilder.closeScopeWithArity(n9, 2);
                        }
                    }
                    continue;
                }
                default:
                    choiceGens[23] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
        }
    }

    /**
     * Left fold over kind 55 between postfix operands, building PowerNode pairs. Because the loop
     * folds instead of recursing, a 55 b 55 c groups as Power(Power(a, b), c).
     */
    public final void parsePower() throws ParseException {
        parsePostfix();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 55:
                    break;
                default:
                    choiceGens[24] = tokenCount;
                    return;
            }
            consumeToken(55);
            PowerNode n3 = new PowerNode(18);
            boolean b3 = true;
            nodeBuilder.openScope(n3);
            try {
                parsePostfix();
            } catch (Throwable t) {
                if (b3) {
                    nodeBuilder.clearScope(n3);
                    b3 = false;
                } else {
                    nodeBuilder.popNode();
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                if (t instanceof ParseException) {
                    throw (ParseException)t;
                }
                throw (Error)t;
            } finally {
                if (b3) {
                    nodeBuilder.closeScopeWithArity(n3, 2);
                }
            }
        }
    }

    /**
     * After a call expression, kind 48 builds a GroupInvokeNode and kind 49 builds an InNode, each
     * taking the next call expression as its right operand. Kind 49 can also start a primary, but
     * right after an operand this loop always takes it as the operator.
     */
    public final void parsePostfix() throws ParseException {
        parseCall();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 48:
                case 49:
                    break;
                default:
                    choiceGens[25] = tokenCount;
                    return;
            }
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind) {
                case 48: {
                    consumeToken(48);
                    GroupInvokeNode n3 = new GroupInvokeNode(19);
                    boolean b3 = true;
                    nodeBuilder.openScope(n3);
                    try {
                        parseCall();
                    } catch (Throwable t) {
                        if (b3) {
                            nodeBuilder.clearScope(n3);
                            b3 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b3) {
                            nodeBuilder.closeScopeWithArity(n3, 2);
                        }
                    }
                    continue;
                }
                case 49: {
                    consumeToken(49);
                    InNode n5 = new InNode(20);
                    boolean b5 = true;
                    nodeBuilder.openScope(n5);
                    try {
                        parseCall();
                    } catch (Throwable t) {
                        if (b5) {
                            nodeBuilder.clearScope(n5);
                            b5 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b5) {
                            nodeBuilder.closeScopeWithArity(n5, 2);
                        }
                    }
                    continue;
                }
                default:
                    choiceGens[26] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
        }
    }

    /**
     * Left fold over primary operands. Kind 47 builds an EntryNode, 51 and 52 an IncrementNode,
     * and 53 and 54 a DecrementNode. Each operator takes a single primary on its right, so a 47 b
     * 47 c folds through the loop as Entry(Entry(a, b), c).
     */
    public final void parseCall() throws ParseException {
        parsePrimary();
        while (true) {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 47:
                case 51:
                case 52:
                case 53:
                case 54:
                    break;
                default:
                    choiceGens[27] = tokenCount;
                    return;
            }
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 47: {
                    consumeToken(47);
                    EntryNode n3 = new EntryNode(21);
                    boolean b3 = true;
                    nodeBuilder.openScope(n3);
                    try {
                        parsePrimary();
                    } catch (Throwable t) {
                        if (b3) {
                            nodeBuilder.clearScope(n3);
                            b3 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b3) {
                            nodeBuilder.closeScopeWithArity(n3, 2);
                        }
                    }
                    continue;
                }
                case 51:
                case 52: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 51:
                            consumeToken(51);
                            break;
                        case 52:
                            consumeToken(52);
                            break;
                        default:
                            choiceGens[28] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    IncrementNode n6 = new IncrementNode(22);
                    boolean b6 = true;
                    nodeBuilder.openScope(n6);
                    try {
                        parsePrimary();
                    } catch (Throwable t) {
                        if (b6) {
                            nodeBuilder.clearScope(n6);
                            b6 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b6) {
                            nodeBuilder.closeScopeWithArity(n6, 2);
                        }
                    }
                    continue;
                }
                case 53:
                case 54: {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 53:
                            consumeToken(53);
                            break;
                        case 54:
                            consumeToken(54);
                            break;
                        default:
                            choiceGens[29] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    DecrementNode n7 = new DecrementNode(23);
                    boolean b7 = true;
                    nodeBuilder.openScope(n7);
                    try {
                        parsePrimary();
                    } catch (Throwable t) {
                        if (b7) {
                            nodeBuilder.clearScope(n7);
                            b7 = false;
                        } else {
                            nodeBuilder.popNode();
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof ParseException) {
                            throw (ParseException)t;
                        }
                        throw (Error)t;
                    } finally {
                        if (b7) {
                            nodeBuilder.closeScopeWithArity(n7, 2);
                        }
                    }
                    continue;
                }
                default:
                    choiceGens[30] = tokenCount;
                    consumeToken(-1);
                    throw new ParseException();
            }
        }
    }

    /**
     * Literal-start kinds go to parseLiteral. Kinds 39 and 40 wrap the following primary in a
     * UnaryNode, 45 in a PrimaryNode, and 49 in a PrimitiveNode. The prefix forms recurse, so 39
     * 39 x gives Unary(Unary(x)).
     */
    public final void parsePrimary() throws ParseException {
        if (nextTokenKind == -1) {
            nextTokenKind = fetchNextKind();
        }
        switch (nextTokenKind) {
            case 9:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 22:
            case 58:
                parseLiteral();
                break;
            case 39:
            case 40: {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind) {
                    case 39:
                        // The operator token is consumed before the scope opens, so the UnaryNode
                        // holds only the operand. Which of 39 or 40 was seen is not stored on the
                        // node here.
                        consumeToken(39);
                        break;
                    case 40:
                        consumeToken(40);
                        break;
                    default:
                        choiceGens[31] = tokenCount;
                        consumeToken(-1);
                        throw new ParseException();
                }
                UnaryNode n3 = new UnaryNode(25);
                boolean b3 = true;
                nodeBuilder.openScope(n3);
                try {
                    parsePrimary();
                } catch (Throwable t) {
                    if (b3) {
                        nodeBuilder.clearScope(n3);
                        b3 = false;
                    } else {
                        nodeBuilder.popNode();
                    }
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    }
                    if (t instanceof ParseException) {
                        throw (ParseException)t;
                    }
                    throw (Error)t;
                } finally {
                    if (b3) {
                        // closeScope with true always produces the prefix node, even though only
                        // one child was parsed under it.
                        nodeBuilder.closeScope(n3, true);
                    }
                }
                break;
            }
            case 45: {
                consumeToken(45);
                PrimaryNode n5 = new PrimaryNode(26);
                boolean b5 = true;
                nodeBuilder.openScope(n5);
                try {
                    parsePrimary();
                } catch (Throwable t) {
                    if (b5) {
                        nodeBuilder.clearScope(n5);
                        b5 = false;
                    } else {
                        nodeBuilder.popNode();
                    }
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    }
                    if (t instanceof ParseException) {
                        throw (ParseException)t;
                    }
                    throw (Error)t;
                } finally {
                    if (b5) {
                        nodeBuilder.closeScope(n5, true);
                    }
                }
                break;
            }
            case 49: {
                consumeToken(49);
                PrimitiveNode n7 = new PrimitiveNode(24);
                boolean b7 = true;
                nodeBuilder.openScope(n7);
                try {
                    parsePrimary();
                } catch (Throwable t) {
                    if (b7) {
                        nodeBuilder.clearScope(n7);
                        b7 = false;
                    } else {
                        nodeBuilder.popNode();
                    }
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    }
                    if (t instanceof ParseException) {
                        throw (ParseException)t;
                    }
                    throw (Error)t;
                } finally {
                    if (b7) {
                        nodeBuilder.closeScope(n7, true);
                    }
                }
                break;
            }
            default:
                choiceGens[32] = tokenCount;
                consumeToken(-1);
                throw new ParseException();
        }
    }

    /**
     * Parses a start form and then any run of kind-19 or kind-22 suffixes under one LiteralNode.
     * The close at the end is conditional, so a bare start with no suffix is not wrapped in an
     * extra node.
     */
    public final void parseLiteral() throws ParseException {
        LiteralNode n1 = new LiteralNode(27);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            parseIdentifierStart();
            while (true) {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 19:
                    case 22:
                        break;
                    default:
                        choiceGens[33] = tokenCount;
                        // This return is the only normal exit. It leaves through the finally,
                        // which does the conditional close.
                        return;
                }
                parseSuffix();
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                // The condition is true only when the builder reports an arity above one. With a
                // single start node, that means at least one suffix was parsed, as in x 19 y,
                // which becomes a LiteralNode over x and the ValueAccessNode.
                nodeBuilder.closeScope(n1, nodeBuilder.arity() > 1);
            }
        }
    }

    /**
     * Splits the literal starts into two groups: 9, 20, 22 and 58 go to parseTarget, and 11, 12,
     * 14, 16, 17 and 18 go to parseCast. Together the two groups match the literal-start kinds
     * listed in parsePrimary.
     */
    public final void parseIdentifierStart() throws ParseException {
        if (nextTokenKind == -1) {
            nextTokenKind = fetchNextKind();
        }
        switch (nextTokenKind) {
            case 9:
            case 20:
            case 22:
            case 58:
                parseTarget();
                break;
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
                parseCast();
                break;
            default:
                choiceGens[34] = tokenCount;
                consumeToken(-1);
                throw new ParseException();
        }
    }

    /**
     * Kind 19 starts a field access and kind 22 a method call. parseLiteral calls this only after
     * seeing one of the two, so the default is reached only when it is called from elsewhere.
     */
    public final void parseSuffix() throws ParseException {
        if (nextTokenKind == -1) {
            nextTokenKind = fetchNextKind();
        }
        switch (nextTokenKind) {
            case 19:
                parseFieldAccess();
                break;
            case 22:
                parseMethodCall();
                break;
            default:
                choiceGens[35] = tokenCount;
                consumeToken(-1);
                throw new ParseException();
        }
    }

    /**
     * Consumes kind 19 and a kind-58 token whose image is stored on the ValueAccessNode, then one
     * optional argument list if kind 20 follows. Only one list is taken; a second kind 20 is not a
     * suffix start, so parseLiteral stops there and leaves it to its caller.
     */
    public final void parseFieldAccess() throws ParseException {
        ValueAccessNode n1 = new ValueAccessNode(28);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t = null;
        try {
            consumeToken(19);
            t = consumeToken(58);
            // The image is set while the scope is still open. parseName and the literal methods
            // instead close first and set it afterwards; both orders reach the same node.
            n1.setImage(t.image);
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 20:
                    parseArgument();
                    break;
                default:
                    choiceGens[36] = tokenCount;
                    break;
            }
        } catch (Throwable t1) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t1 instanceof RuntimeException) {
                throw (RuntimeException)t1;
            }
            if (t1 instanceof ParseException) {
                throw (ParseException)t1;
            }
            throw (Error)t1;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Kind 22, an expression list, kind 23, then an optional argument list, all under one
     * MethodCallNode. parseTarget also starts its while form on kind 22, but this method is
     * reached only as a suffix after a start form.
     */
    public final void parseMethodCall() throws ParseException {
        MethodCallNode n1 = new MethodCallNode(29);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(22);
            parseExpressionList();
            consumeToken(23);
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 20:
                    parseArgument();
                    break;
                default:
                    choiceGens[37] = tokenCount;
                    break;
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Kind 20, then either kind 21 at once or expression lists separated by kind 25 and then kind
     * 21. An empty pair still yields a ValueParametersNode with no children, so an empty list
     * stays distinct from no list at all.
     */
    public final void parseArgument() throws ParseException {
        ValueParametersNode n1 = new ValueParametersNode(30);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(20);
            outer: {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 22:
                    case 39:
                    case 40:
                    case 45:
                    case 49:
                    case 58:
                        break;
                    default:
                        // Stamped when the token after kind 20 cannot start an expression. The
                        // expected set then holds this point's kinds and 21, which consumeToken
                        // tries next.
                        choiceGens[39] = tokenCount;
                        break outer;
                }
                parseExpressionList();
                while (true) {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind)
                    {
                        case 25:
                            break;
                        default:
                            choiceGens[38] = tokenCount;
                            break outer;
                    }
                    consumeToken(25);
                    parseExpressionList();
                }
            }
            consumeToken(21);
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Used by parseTarget when lookaheadExpression accepts. It mirrors parseGroup inside an extra
     * kind 20 … kind 21 pair, using lookaheadArguments for the nested-group choice. It then takes
     * any number of trailing argument lists, all as children of a GroupNode with the same id 7
     * that parseGroup uses.
     */
    public final void parseIndexedAccess() throws ParseException {
        GroupNode n1 = new GroupNode(7);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(20);
            parseParameters();
            consumeToken(57);
            if (lookaheadArguments(3)) {
                parseGroup();
            } else {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 22:
                    case 39:
                    case 40:
                    case 45:
                    case 49:
                    case 58:
                        parseUnary();
                        break;
                    default:
                        choiceGens[40] = tokenCount;
                        consumeToken(-1);
                        throw new ParseException();
                }
            }
            // The closing token comes before the trailing lists. Each further kind 20 adds one
            // more ValueParametersNode child, until a different kind appears.
            consumeToken(21);
            while (true) {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 20:
                        break;
                    default:
                        choiceGens[41] = tokenCount;
                        return;
                }
                parseArgument();
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * A four-token lookahead first tries the indexed form, so 20, parameters, 57 is not taken for
     * a parenthesized expression list. Otherwise kind 20 takes that parenthesized list. Any other
     * start tries lookaheadTarget(4) for an assignment, then falls back on the single kinds 9, 22
     * and 58.
     */
    public final void parseTarget() throws ParseException {
        if (lookaheadExpression(4)) {
            parseIndexedAccess();
        } else {
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 20:
                    // No node is opened for the parentheses, so the list's nodes attach directly
                    // to whatever scope is open in the caller, here the LiteralNode.
                    consumeToken(20);
                    parseExpressionList();
                    consumeToken(21);
                    break;
                default:
                    choiceGens[42] = tokenCount;
                    // Checked before the plain kind-58 case because an assignment also begins with
                    // kind 58. The lookahead decides whether an optional qualifier and argument
                    // lists follow the name.
                    if (lookaheadTarget(4)) {
                        parseAssignment();
                        break;
                    }
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind) {
                        case 9:
                            parseCondition();
                            break;
                        case 22:
                            parseWhile();
                            break;
                        case 58:
                            parseName();
                            break;
                        default:
                            choiceGens[43] = tokenCount;
                            consumeToken(-1);
                            throw new ParseException();
                    }
                    break;
            }
        }
    }

    /**
     * Kind 9, zero or more expressions separated by kind 25, then kind 10, under a ConditionNode.
     * Each item goes through parseExpression and so gets its own ExpressionNode, unlike
     * parseWhile, whose items are plain expression lists.
     */
    public final void parseCondition() throws ParseException {
        ConditionNode n1 = new ConditionNode(31);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(9);
            outer: {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 22:
                    case 39:
                    case 40:
                    case 45:
                    case 49:
                    case 58:
                        break;
                    default:
                        choiceGens[45] = tokenCount;
                        break outer;
                }
                parseExpression();
                while (true) {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind)
                    {
                        case 25:
                            break;
                        default:
                            choiceGens[44] = tokenCount;
                            break outer;
                    }
                    consumeToken(25);
                    parseExpression();
                }
            }
            consumeToken(10);
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * One expression list, optionally followed by kind 24 and a second list, both as children of
     * one ExpressionNode. An item in a condition can therefore be a pair joined by kind 24.
     */
    public final void parseExpression() throws ParseException {
        ExpressionNode n1 = new ExpressionNode(32);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            parseExpressionList();
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind)
            {
                case 24:
                    consumeToken(24);
                    parseExpressionList();
                    break;
                default:
                    choiceGens[46] = tokenCount;
                    break;
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Kind 22, optional expression lists separated by kind 25, then kind 23, under a WhileNode.
     * The list shape matches parseArgument; only the opening and closing kinds differ.
     */
    public final void parseWhile() throws ParseException {
        WhileNode n1 = new WhileNode(33);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(22);
            outer: {
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 22:
                    case 39:
                    case 40:
                    case 45:
                    case 49:
                    case 58:
                        break;
                    default:
                        choiceGens[48] = tokenCount;
                        break outer;
                }
                parseExpressionList();
                while (true) {
                    if (nextTokenKind == -1) {
                        nextTokenKind = fetchNextKind();
                    }
                    switch (nextTokenKind)
                    {
                        case 25:
                            break;
                        default:
                            choiceGens[47] = tokenCount;
                            break outer;
                    }
                    consumeToken(25);
                    parseExpressionList();
                }
            }
            consumeToken(23);
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Wraps one kind-58 token in a NameNode holding its image. It uses the same close-then-set
     * order and finally-only failure handling as parseStatement.
     */
    public final void parseName() throws ParseException {
        NameNode n1 = new NameNode(34);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t = null;
        try {
            t = consumeToken(58);
            nodeBuilder.closeScope(n1, true);
            b1 = false;
            n1.setImage(t.image);
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * A kind-58 token, optionally kind 24 and a second kind-58 token, then one or more argument
     * lists. In the qualified form the first image becomes the prefix and the second the name;
     * with a single token it becomes only the name. Example: a 24 b 20 21 sets prefix a and name b
     * and adds one ValueParametersNode child.
     */
    public final void parseAssignment() throws ParseException {
        AssignmentNode n1 = new AssignmentNode(35);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t1 = null;
        Token t2 = null;
        try {
            t1 = consumeToken(58);
            if (nextTokenKind == -1) {
                nextTokenKind = fetchNextKind();
            }
            switch (nextTokenKind) {
                case 24:
                    consumeToken(24);
                    t2 = consumeToken(58);
                    break;
                default:
                    choiceGens[49] = tokenCount;
                    break;
            }
            // A null t2 tells the two forms apart, because t2 is assigned only when kind 24 was
            // consumed.
            if (t2 != null) {
                n1.setPrefix(t1.image);
                n1.setName(t2.image);
            } else {
                n1.setName(t1.image);
            }
            while (true) {
                // parseArgument runs before the check, so at least one argument list is required
                // after the name.
                parseArgument();
                if (nextTokenKind == -1) {
                    nextTokenKind = fetchNextKind();
                }
                switch (nextTokenKind)
                {
                    case 20:
                        break;
                    default:
                        choiceGens[50] = tokenCount;
                        return;
                }
            }
        } catch (Throwable t) {
            if (b1) {
                nodeBuilder.clearScope(n1);
                b1 = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            if (t instanceof ParseException) {
                throw (ParseException)t;
            }
            throw (Error)t;
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Dispatches on a literal kind: 11 int, 12 string, 14 bool, 16 and 17 signed, 18 null. The
     * kinds accepted here must stay in step with the second group in parseIdentifierStart.
     */
    public final void parseCast() throws ParseException {
        if (nextTokenKind == -1) {
            nextTokenKind = fetchNextKind();
        }
        switch (nextTokenKind)
        {
            case 11:
                parseIntLiteral();
                break;
            case 12:
                parseStringLiteral();
                break;
            case 14:
                parseBoolLiteral();
                break;
            case 16:
            case 17:
                parseSignedLiteral();
                break;
            case 18:
                parseNullLiteral();
                break;
            default:
                choiceGens[51] = tokenCount;
                consumeToken(-1);
                throw new ParseException();
        }
    }

    /**
     * Kinds 16 and 17 each become their own leaf node, and no image is stored. The caller's
     * dispatch has already fixed the kind, so each consumeToken here matches the cached peek.
     */
    public final void parseSignedLiteral() throws ParseException {
        if (nextTokenKind == -1) {
            nextTokenKind = fetchNextKind();
        }
        switch (nextTokenKind) {
            case 16: {
                FirstSignedNode n3 = new FirstSignedNode(36);
                boolean b3 = true;
                nodeBuilder.openScope(n3);
                try {
                    consumeToken(16);
                } finally {
                    if (b3) {
                        nodeBuilder.closeScope(n3, true);
                    }
                }
                break;
            }
            case 17: {
                SecondSignedNode n5 = new SecondSignedNode(37);
                boolean b5 = true;
                nodeBuilder.openScope(n5);
                try {
                    consumeToken(17);
                } finally {
                    if (b5) {
                        nodeBuilder.closeScope(n5, true);
                    }
                }
                break;
            }
            default:
                choiceGens[52] = tokenCount;
                consumeToken(-1);
                throw new ParseException();
        }
    }

    /**
     * Wraps the kind-12 token in a StringNode with its image, using the same close-then-set order
     * as parseStatement.
     */
    public final void parseStringLiteral() throws ParseException {
        StringNode n1 = new StringNode(38);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t = null;
        try {
            t = consumeToken(12);
            nodeBuilder.closeScope(n1, true);
            b1 = false;
            n1.setImage(t.image);
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Same pattern for kind 11, producing an IntNode with the token's image.
     */
    public final void parseIntLiteral() throws ParseException {
        IntNode n1 = new IntNode(39);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t1 = null;
        try {
            t1 = consumeToken(11);
            nodeBuilder.closeScope(n1, true);
            b1 = false;
            n1.setImage(t1.image);
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Same pattern for kind 14, producing a BoolNode with the token's image.
     */
    public final void parseBoolLiteral() throws ParseException {
        BoolNode n1 = new BoolNode(40);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        Token t1 = null;
        try {
            t1 = consumeToken(14);
            nodeBuilder.closeScope(n1, true);
            b1 = false;
            n1.setImage(t1.image);
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Kind 18 becomes a NullNode with no image. There is no catch, so on failure the finally
     * closes the empty scope before the exception leaves.
     */
    public final void parseNullLiteral() throws ParseException {
        NullNode n1 = new NullNode(41);
        boolean b1 = true;
        nodeBuilder.openScope(n1);
        try {
            consumeToken(18);
        } finally {
            if (b1) {
                nodeBuilder.closeScope(n1, true);
            }
        }
    }

    /**
     * Starts the group scan just after lastToken with a budget of limit new tokens. Scan methods
     * return true on a mismatch, so the negation turns a completed scan into true, and reaching
     * the limit on a matching token also counts as a match. The finally records in stack 0 where
     * the scan began and how far it read.
     */
    private boolean lookaheadStatement(int limit) {
        lookaheadLimit = limit;
        scanLastPos = scanPos = lastToken;
        try {
            return !scanGroupInTerm();
        } catch (LookaheadException e) {
            return true;
        } finally {
            pushLookahead(0, limit);
        }
    }

    /**
     * Same protocol as lookaheadStatement, using the nested-group scan and recording in stack 1.
     */
    private boolean lookaheadDeclaration(int limit) {
        lookaheadLimit = limit;
        scanLastPos = scanPos = lastToken;
        try {
            return !scanNestedGroup();
        } catch (LookaheadException e) {
            return true;
        } finally {
            pushLookahead(1, limit);
        }
    }

    /**
     * Same protocol, using the indexed-group scan and recording in stack 2.
     */
    private boolean lookaheadArguments(int limit) {
        lookaheadLimit = limit;
        scanLastPos = scanPos = lastToken;
        try {
            return !scanIndexedGroup();
        } catch (LookaheadException e) {
            return true;
        } finally {
            pushLookahead(2, limit);
        }
    }

    /**
     * Same protocol, using the indexed-access scan and recording in stack 3. parseTarget calls it
     * with a budget of 4.
     */
    private boolean lookaheadExpression(int limit) {
        lookaheadLimit = limit;
        scanLastPos = scanPos = lastToken;
        try {
            return !scanIndexedAccessEntry();
        } catch (LookaheadException e) {
            return true;
        } finally {
            pushLookahead(3, limit);
        }
    }

    /**
     * Same protocol, using the assignment scan and recording in stack 4.
     */
    private boolean lookaheadTarget(int limit) {
        lookaheadLimit = limit;
        scanLastPos = scanPos = lastToken;
        try {
            return !scanAssignmentEntry();
        } catch (LookaheadException e) {
            return true;
        } finally {
            pushLookahead(4, limit);
        }
    }

    /**
     * Every scan method returns true for failure and false for success. This one needs kind 22, an
     * optional expression list and kind 23. If the list scan fails, scanPos is rewound to just
     * after kind 22 so kind 23 is tried there.
     */
    private boolean scanWhile() {
        if (jjScanToken(22)) return true;
        Token xsp = scanPos;
        if (scanWhileList()) scanPos = xsp;
        return jjScanToken(23);
    }

    private boolean scanParameterSeparator() {
        return jjScanToken(25);
    }

    /**
     * Succeeds when the relational scan succeeds. The loop then steps over consecutive kind-43 or
     * kind-44 tokens; xsp holds the position before each attempt, so after the first non-operator
     * scanPos is set back to just before it.
     */
    private boolean scanEquality() {
        if (scanRelational()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanEqualityOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanTernaryStart() {
        return jjScanToken(50);
    }

    private boolean scanExpression() {
        return scanExpressionList();
    }

    private boolean scanConditionList() {
        return scanExpression();
    }

    /**
     * Needs an equality scan, then accepts at most one kind 50 and rewinds if it is absent. Once
     * the equality part matched, the result is success either way.
     */
    private boolean scanUnary() {
        if (scanEquality()) return true;
        Token xsp = scanPos;
        if (scanTernaryStart()) scanPos = xsp;
        return false;
    }

    private boolean scanWhileEntry() {
        return scanWhile();
    }

    /**
     * Kind 9, an optional expression list, then kind 10, with the same rewind pattern as
     * scanWhile.
     */
    private boolean scanCondition() {
        if (jjScanToken(9)) return true;
        Token xsp = scanPos;
        if (scanConditionList()) scanPos = xsp;
        return jjScanToken(10);
    }

    private boolean scanConditionEntry() {
        return scanCondition();
    }

    private boolean scanNameEntry() {
        return scanName();
    }

    private boolean scanAssignmentEntry() {
        return scanAssignment();
    }

    /**
     * A name, followed by the run of kind-25 tokens that the loop steps over. It stops just before
     * the first token that is not kind 25.
     */
    private boolean scanParameterList() {
        if (scanName()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanParameterSeparator());
        scanPos = xsp;
        return false;
    }

    /**
     * Kind 20 followed by an expression list. The closing kind 21 is not part of this scan.
     */
    private boolean scanParenthesized() {
        if (jjScanToken(20)) return true;
        return scanExpressionList();
    }

    private boolean scanArgumentSeparator() {
        return jjScanToken(25);
    }

    private boolean scanIndexedAccessEntry() {
        return scanIndexedAccess();
    }

    /**
     * Ordered choice. Each alternative restarts from xsp and is tried only after the previous one
     * failed, in the order indexed access, parenthesized list, assignment, name, condition, while.
     * The method returns true only when all six fail.
     */
    private boolean scanTarget() {
        Token xsp = scanPos;
        if (scanIndexedAccessEntry()) {
            scanPos = xsp;
            if (scanParenthesized()) {
                scanPos = xsp;
                if (scanAssignmentEntry()) {
                    scanPos = xsp;
                    if (scanNameEntry()) {
                        scanPos = xsp;
                        if (scanConditionEntry()) {
                            scanPos = xsp;
                            if (scanWhileEntry()) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Kind 20, an optional name list, then kind 21, rewinding past the list when it does not
     * match.
     */
    private boolean scanParenthesizedParameters() {
        if (jjScanToken(20)) return true;
        Token xsp = scanPos;
        if (scanParameterList()) scanPos = xsp;
        return jjScanToken(21);
    }

    /**
     * Tries the single-name form first and the parenthesized form second, the two shapes
     * parseParameters accepts.
     */
    private boolean scanParameters() {
        Token xsp = scanPos;
        if (scanSingleParameter()) {
            scanPos = xsp;
            if (scanParenthesizedParameters()) return true;
        }
        return false;
    }

    private boolean scanSingleParameter() {
        return scanName();
    }

    private boolean scanAssignOperator() {
        return jjScanToken(56);
    }

    private boolean scanNestedGroup() {
        return scanGroup();
    }

    private boolean scanIndexedGroup() {
        return scanGroup();
    }

    /**
     * Parameters, kind 57, then either a nested group or a unary body. The nested attempt recurses
     * into scanGroup and every level draws on the one shared lookaheadLimit, so the budget, not
     * the nesting depth, ends a long chain.
     */
    private boolean scanGroup() {
        if (scanParameters()) return true;
        if (jjScanToken(57)) return true;
        Token xsp = scanPos;
        if (scanNestedGroup()) {
            scanPos = xsp;
            if (scanGroupBody()) return true;
        }
        return false;
    }

    /**
     * An expression list, then the run of kind-25 separators the loop steps over, rewinding to
     * before the first non-separator.
     */
    private boolean scanArgumentList() {
        if (scanExpressionList()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanArgumentSeparator());
        scanPos = xsp;
        return false;
    }

    private boolean scanSequenceSeparator() {
        return jjScanToken(26);
    }

    /**
     * Kind 20, parameters, kind 57, then a group or unary body. The closing kind 21 and trailing
     * argument lists that parseIndexedAccess consumes are not part of this scan.
     */
    private boolean scanIndexedAccess() {
        if (jjScanToken(20)) return true;
        if (scanParameters()) return true;
        if (jjScanToken(57)) return true;
        Token xsp = scanPos;
        if (scanIndexedGroup()) {
            scanPos = xsp;
            if (scanIndexedBody()) return true;
        }
        return false;
    }

    /**
     * A unary scan followed by an optional kind 56, rewinding when the operator is absent.
     */
    private boolean scanUnaryWithAssign() {
        if (scanUnary()) return true;
        Token xsp = scanPos;
        if (scanAssignOperator()) scanPos = xsp;
        return false;
    }

    /**
     * Tries the group form first and falls back to the unary-with-assignment form from the same
     * start, matching the order parseTerm uses.
     */
    private boolean scanTerm() {
        Token xsp = scanPos;
        if (scanGroupInTerm()) {
            scanPos = xsp;
            if (scanUnaryWithAssign()) return true;
        }
        return false;
    }

    private boolean scanGroupInTerm() {
        return scanGroup();
    }

    /**
     * Kind 20, an optional argument list, then kind 21.
     */
    private boolean scanArgument() {
        if (jjScanToken(20)) return true;
        Token xsp = scanPos;
        if (scanArgumentList()) scanPos = xsp;
        return jjScanToken(21);
    }

    /**
     * A term, then the run of kind-26 separators the loop steps over, with the same rewind pattern
     * as scanEquality.
     */
    private boolean scanSequence() {
        if (scanTerm()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanSequenceSeparator());
        scanPos = xsp;
        return false;
    }

    private boolean scanMethodCallStart() {
        return jjScanToken(22);
    }

    private boolean scanExpressionList() {
        return scanSequence();
    }

    private boolean scanMethodCall() {
        return scanMethodCallStart();
    }

    private boolean scanFieldAccessStart() {
        return jjScanToken(19);
    }

    private boolean scanFieldAccess() {
        return scanFieldAccessStart();
    }

    /**
     * Checks only the first token of a suffix, kind 19 or kind 22, trying 19 first.
     */
    private boolean scanSuffixChoice() {
        Token xsp = scanPos;
        if (scanFieldAccess()) {
            scanPos = xsp;
            if (scanMethodCall()) return true;
        }
        return false;
    }

    private boolean scanSuffix() {
        return scanSuffixChoice();
    }

    private boolean scanTargetEntry() {
        return scanTarget();
    }

    /**
     * Tries the literal-cast kinds first and the target forms second; the two sets of starting
     * kinds do not overlap.
     */
    private boolean scanIdentifierStart() {
        Token xsp = scanPos;
        if (scanCastEntry()) {
            scanPos = xsp;
            if (scanTargetEntry()) return true;
        }
        return false;
    }

    private boolean scanCastEntry() {
        return scanCast();
    }

    /**
     * A start form, then the run of suffix starts the loop steps over, rewinding before the first
     * token that is neither kind 19 nor kind 22.
     */
    private boolean scanLiteral() {
        if (scanIdentifierStart()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanSuffix());
        scanPos = xsp;
        return false;
    }

    private boolean scanLiteralPrimary() {
        return scanLiteral();
    }

    private boolean scanPrefixPrimary() {
        if (jjScanToken(45)) return true;
        return scanPrimary();
    }

    /**
     * Kind 39 or kind 40, then a primary. Both are tried from the same saved position.
     */
    private boolean scanSignPrimary() {
        Token xsp = scanPos;
        if (jjScanToken(39)) {
            scanPos = xsp;
            if (jjScanToken(40)) return true;
        }
        return scanPrimary();
    }

    private boolean scanNullToken() {
        return jjScanToken(18);
    }

    /**
     * Alternatives in order: the 49 prefix, the 39/40 prefix, the 45 prefix, then a literal. The
     * prefix forms recurse one token per level, so a long run of prefixes is cut off by
     * lookaheadLimit.
     */
    private boolean scanPrimary() {
        Token xsp = scanPos;
        if (scanAltPrefixPrimary()) {
            scanPos = xsp;
            if (scanSignPrimary()) {
                scanPos = xsp;
                if (scanPrefixPrimary()) {
                    scanPos = xsp;
                    if (scanLiteralPrimary()) return true;
                }
            }
        }
        return false;
    }

    private boolean scanAltPrefixPrimary() {
        if (jjScanToken(49)) return true;
        return scanPrimary();
    }

    private boolean scanBoolToken() {
        return jjScanToken(14);
    }

    private boolean scanCallThirdPair() {
        Token xsp = scanPos;
        if (jjScanToken(53)) {
            scanPos = xsp;
            if (jjScanToken(54)) return true;
        }
        return false;
    }

    private boolean scanCallSecondPair() {
        Token xsp = scanPos;
        if (jjScanToken(51)) {
            scanPos = xsp;
            if (jjScanToken(52)) return true;
        }
        return false;
    }

    private boolean scanCallFirstOperator() {
        return jjScanToken(47);
    }

    /**
     * Kind 47, or either member of the 51/52 pair or the 53/54 pair, each tried from the saved
     * position.
     */
    private boolean scanCallOperator() {
        Token xsp = scanPos;
        if (scanCallFirstOperator()) {
            scanPos = xsp;
            if (scanCallSecondPair()) {
                scanPos = xsp;
                if (scanCallThirdPair()) return true;
            }
        }
        return false;
    }

    private boolean scanIntToken() {
        return jjScanToken(11);
    }

    /**
     * A primary, then the run of call operators the loop steps over, rewinding before the first
     * token that is not one.
     */
    private boolean scanCall() {
        if (scanPrimary()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanCallOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanStringToken() {
        return jjScanToken(12);
    }

    private boolean scanPostfixSecondOperator() {
        return jjScanToken(49);
    }

    /**
     * Kind 48 or kind 49 after an operand, the two operators parsePostfix folds.
     */
    private boolean scanPostfixOperator() {
        Token xsp = scanPos;
        if (scanPostfixFirstOperator()) {
            scanPos = xsp;
            if (scanPostfixSecondOperator()) return true;
        }
        return false;
    }

    private boolean scanPostfixFirstOperator() {
        return jjScanToken(48);
    }

    private boolean scanSecondSignedLiteral() {
        return jjScanToken(17);
    }

    private boolean scanFirstSignedLiteral() {
        return jjScanToken(16);
    }

    private boolean scanSignedChoice() {
        Token xsp = scanPos;
        if (scanFirstSignedLiteral()) {
            scanPos = xsp;
            if (scanSecondSignedLiteral()) return true;
        }
        return false;
    }

    /**
     * A call scan, then the run of postfix operator tokens, with the same rewind pattern as
     * scanEquality.
     */
    private boolean scanPostfix() {
        if (scanCall()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanPostfixOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanPowerOperator() {
        return jjScanToken(55);
    }

    private boolean scanNullLiteral() {
        return scanNullToken();
    }

    private boolean scanBoolLiteral() {
        return scanBoolToken();
    }

    private boolean scanIntLiteral() {
        return scanIntToken();
    }

    private boolean scanStringLiteral() {
        return scanStringToken();
    }

    /**
     * A postfix scan, then the run of kind-55 tokens, rewinding before the first token that is not
     * kind 55.
     */
    private boolean scanPower() {
        if (scanPostfix()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanPowerOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanMultiplicativeThirdPair() {
        Token xsp = scanPos;
        if (jjScanToken(31)) {
            scanPos = xsp;
            if (jjScanToken(32)) return true;
        }
        return false;
    }

    /**
     * Tries the signed, string, int, bool and null literal kinds in that order from the same saved
     * position.
     */
    private boolean scanCast() {
        Token xsp = scanPos;
        if (scanSignedLiteral()) {
            scanPos = xsp;
            if (scanStringLiteral()) {
                scanPos = xsp;
                if (scanIntLiteral()) {
                    scanPos = xsp;
                    if (scanBoolLiteral()) {
                        scanPos = xsp;
                        if (scanNullLiteral()) return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean scanSignedLiteral() {
        return scanSignedChoice();
    }

    private boolean scanMultiplicativeFourthPair() {
        Token xsp = scanPos;
        if (jjScanToken(33)) {
            scanPos = xsp;
            if (jjScanToken(34)) return true;
        }
        return false;
    }

    /**
     * Kind 24 followed by kind 58. scanAssignment rewinds when this fails, so the qualified part
     * stays optional.
     */
    private boolean scanQualifiedName() {
        if (jjScanToken(24)) return true;
        return jjScanToken(58);
    }

    private boolean scanMultiplicativeFirstPair() {
        Token xsp = scanPos;
        if (jjScanToken(27)) {
            scanPos = xsp;
            if (jjScanToken(28)) return true;
        }
        return false;
    }

    /**
     * Tries the pairs in the order 29/30, 27/28, 33/34, 31/32 and succeeds on the first match. The
     * order does not matter because the eight kinds are distinct.
     */
    private boolean scanMultiplicativeOperator() {
        Token xsp = scanPos;
        if (scanMultiplicativeSecondPair()) {
            scanPos = xsp;
            if (scanMultiplicativeFirstPair()) {
                scanPos = xsp;
                if (scanMultiplicativeFourthPair()) {
                    scanPos = xsp;
                    if (scanMultiplicativeThirdPair()) return true;
                }
            }
        }
        return false;
    }

    private boolean scanMultiplicativeSecondPair() {
        Token xsp = scanPos;
        if (jjScanToken(29)) {
            scanPos = xsp;
            if (jjScanToken(30)) return true;
        }
        return false;
    }

    private boolean scanArgumentEntry() {
        return scanArgument();
    }

    private boolean scanMultiplicative() {
        if (scanPower()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanMultiplicativeOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanAdditiveSecondPair() {
        Token xsp = scanPos;
        if (jjScanToken(37)) {
            scanPos = xsp;
            if (jjScanToken(38)) return true;
        }
        return false;
    }

    /**
     * Kind 58, an optional qualified part tried from the saved position, then at least one
     * argument list. Further argument lists are stepped over in a loop that rewinds to just before
     * the first one that fails, matching the one-or-more loop in parseAssignment.
     */
    private boolean scanAssignment() {
        if (jjScanToken(58)) return true;
        Token xsp = scanPos;
        if (scanQualifiedName()) scanPos = xsp;
        if (scanArgumentEntry()) return true;
        do {
            xsp = scanPos;
        } while (!scanArgumentEntry());
        scanPos = xsp;
        return false;
    }

    /**
     * Either member of the 35/36 pair or of the 37/38 pair, tried from the same saved position.
     */
    private boolean scanAdditiveOperator() {
        Token xsp = scanPos;
        if (scanAdditiveFirstPair()) {
            scanPos = xsp;
            if (scanAdditiveSecondPair()) return true;
        }
        return false;
    }

    private boolean scanAdditiveFirstPair() {
        Token xsp = scanPos;
        if (jjScanToken(35)) {
            scanPos = xsp;
            if (jjScanToken(36)) return true;
        }
        return false;
    }

    private boolean scanRelationalOperator() {
        Token xsp = scanPos;
        if (jjScanToken(41)) {
            scanPos = xsp;
            if (jjScanToken(42)) return true;
        }
        return false;
    }

    /**
     * A multiplicative scan, then the run of additive operator tokens, with the same rewind
     * pattern as scanEquality.
     */
    private boolean scanAdditive() {
        if (scanMultiplicative()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanAdditiveOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanName() {
        return jjScanToken(58);
    }

    /**
     * An additive scan, then the run of kind-41 or kind-42 tokens, rewinding before the first
     * token that is neither.
     */
    private boolean scanRelational() {
        if (scanAdditive()) return true;
        Token xsp = scanPos;
        do {
            xsp = scanPos;
        } while (!scanRelationalOperator());
        scanPos = xsp;
        return false;
    }

    private boolean scanWhileList() {
        return scanExpressionList();
    }

    /**
     * The group body and the indexed body both reduce to a unary scan, matching the parseUnary
     * fallback in parseGroup and parseIndexedAccess.
     */
    private boolean scanGroupBody() {
        return scanUnary();
    }

    private boolean scanEqualityOperator() {
        Token xsp = scanPos;
        if (jjScanToken(43)) {
            scanPos = xsp;
            if (jjScanToken(44)) return true;
        }
        return false;
    }

    private boolean scanIndexedBody() {
        return scanUnary();
    }

    private static void initTokenKinds() {
        // One int per decision point, indexed like choiceGens. generateParseError reads bit j as
        // token kind j for kinds 0 to 31.
        choiceMask1 = new int[]{14, 14, 67108864, 0, 5724672, 5724672, 33554432, 0, 1048576, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                -134217728, 1610612736, 402653184, 0, Integer.MIN_VALUE, -134217728, 0, 0, 0, 0, 0, 0, 0, 0, 5724672,
                4718592, 5724672, 4718592, 1048576, 1048576, 33554432, 5724672, 5724672, 1048576, 1048576, 4194816,
                33554432, 5724672, 16777216, 33554432, 5724672, 16777216, 1048576, 481280, 196608};
    }

    private static void initTokenMasks() {
        // One int per decision point, indexed like choiceGens. generateParseError reads bit j as
        // token kind 32 + j.
        choiceMask2 = new int[]{0, 0, 0, 16777216, 67248512, 67248512, 0, 67108864, 67108864, 262144, 6144, 6144, 1536, 1536,
                120, 24, 96, 120, 7, 0, 0, 6, 1, 7, 8388608, 196608, 196608, 7897088, 1572864, 6291456, 7897088, 384,
                67248512, 0, 67108864, 0, 0, 0, 0, 67248512, 67248512, 0, 0, 67108864, 0, 67248512, 0, 0, 67248512, 0,
                0, 0, 0};
    }

    public QueryParser(InputStream stream) {
        // Delegates with a null encoding and leaves that case to CharStream.
        this(stream, null);
    }

    public QueryParser(InputStream stream, String encoding) {
        nodeBuilder = new NodeBuilder();
        try {
            charStream = new CharStream(stream, encoding, 1, 1);
        } catch (UnsupportedEncodingException e) {
            // An unsupported encoding name is turned into an unchecked RuntimeException that wraps
            // the original, so callers of this constructor need not declare it.
            throw new RuntimeException(e);
        }
        tokenSource = new TokenManager(charStream);
        // An empty sentinel token. Its next link receives the first real token, which
        // fetchNextKind or consumeToken pulls on demand.
        lastToken = new Token();
        nextTokenKind = -1;
        tokenCount = 0;
        // -1 in every slot means no decision point has fired yet, so none can equal a tokenCount
        // of 0 or more in generateParseError.
        for (int i = 0; i < choiceGens.length; i++) {
            choiceGens[i] = -1;
        }
        // Each stack starts with one empty state, so pushLookahead always has a head to walk from.
        for (int i = 0; i < lookaheadStacks.length; i++) {
            lookaheadStacks[i] = new ParseState();
        }
    }

    public void resetStream(InputStream stream) {
        resetStreamWithEncoding(stream, null);
    }

    /**
     * Reuses the existing CharStream and TokenManager for a new stream and resets all per-parse
     * state, the builder included. The lookahead chains are replaced, not cleared, so states
     * recorded against the old input cannot be replayed.
     */
    public void resetStreamWithEncoding(InputStream stream, String encoding) {
        try {
            charStream.reinitStream(stream, encoding, 1, 1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        tokenSource.reinit(charStream);
        lastToken = new Token();
        nextTokenKind = -1;
        nodeBuilder.reset();
        tokenCount = 0;
        for (int i = 0; i < choiceGens.length; i++) {
            choiceGens[i] = -1;
        }
        for (int i = 0; i < lookaheadStacks.length; i++) {
            lookaheadStacks[i] = new ParseState();
        }
    }

    public QueryParser(Reader reader) {
        // Same setup as the stream constructor, but reading characters from a Reader. It skips the
        // encoding step, so no UnsupportedEncodingException can arise here.
        nodeBuilder = new NodeBuilder();
        charStream = new CharStream(reader, 1, 1);
        tokenSource = new TokenManager(charStream);
        lastToken = new Token();
        nextTokenKind = -1;
        tokenCount = 0;
        for (int i = 0; i < choiceGens.length; i++) {
            choiceGens[i] = -1;
        }
        for (int i = 0; i < lookaheadStacks.length; i++) {
            lookaheadStacks[i] = new ParseState();
        }
    }

    public void resetReader(Reader reader) {
        // Reinitialises the existing CharStream and TokenManager from the Reader and resets the
        // same state as resetStreamWithEncoding.
        charStream.reinitReader(reader, 1, 1);
        tokenSource.reinit(charStream);
        lastToken = new Token();
        nextTokenKind = -1;
        nodeBuilder.reset();
        tokenCount = 0;
        for (int i = 0; i < choiceGens.length; i++) {
            choiceGens[i] = -1;
        }
        for (int i = 0; i < lookaheadStacks.length; i++) {
            lookaheadStacks[i] = new ParseState();
        }
    }

    public QueryParser(TokenManager tokenSource) {
        // Uses the given token source directly. No CharStream is created here.
        nodeBuilder = new NodeBuilder();
        this.tokenSource = tokenSource;
        lastToken = new Token();
        nextTokenKind = -1;
        tokenCount = 0;
        for (int i = 0; i < choiceGens.length; i++) {
            choiceGens[i] = -1;
        }
        for (int i = 0; i < lookaheadStacks.length; i++) {
            lookaheadStacks[i] = new ParseState();
        }
    }

    public void resetTokenSource(TokenManager tokenSource) {
        // Swaps in a new token source and resets every piece of per-parse state.
        this.tokenSource = tokenSource;
        lastToken = new Token();
        nextTokenKind = -1;
        nodeBuilder.reset();
        tokenCount = 0;
        for (int i = 0; i < choiceGens.length; i++) {
            choiceGens[i] = -1;
        }
        for (int i = 0; i < lookaheadStacks.length; i++) {
            lookaheadStacks[i] = new ParseState();
        }
    }

    /**
     * Moves lastToken one step and requires the given kind. On a match it returns the token and
     * advances the clock. On a mismatch it puts lastToken back and throws the exception built by
     * generateParseError.
     */
    private Token consumeToken(int kind) throws ParseException {
        Token oldToken;
        // A token already fetched by a peek or a scan is reused. tokenSource is asked only when
        // the chain ends.
        if ((oldToken = lastToken).next != null) {
            lastToken = lastToken.next;
        } else {
            lastToken = lastToken.next = tokenSource.nextToken();
        }
        nextTokenKind = -1;
        if (lastToken.kind == kind) {
            tokenCount++;
            // On the 101st match since the last sweep, lookahead states whose generation is behind
            // tokenCount drop their firstToken, so they no longer keep consumed tokens reachable.
            // States that are still live keep theirs for replay.
            if (++rescanCount > 100) {
                rescanCount = 0;
                for (int i = 0; i < lookaheadStacks.length; i++) {
                    ParseState state = lookaheadStacks[i];
                    while (state != null) {
                        if (state.generation < tokenCount) {
                            state.firstToken = null;
                        }
                        state = state.next;
                    }
                }
            }
            return lastToken;
        }
        // Restoring lastToken makes the error report start from the last good token. The rejected
        // token stays linked as lastToken.next.
        lastToken = oldToken;
        expectedKind = kind;
        throw generateParseError();
    }

    /**
     * Moves the scan one token and reports a mismatch as true. At the frontier it charges the
     * budget and extends the chain from tokenSource if needed; behind the frontier it only walks
     * links already present.
     */
    private boolean jjScanToken(int kind) {
        if (scanPos == scanLastPos) {
            lookaheadLimit--;
            if (scanPos.next == null) {
                scanLastPos = scanPos = scanPos.next = tokenSource.nextToken();
            } else {
                scanLastPos = scanPos = scanPos.next;
            }
        } else {
            scanPos = scanPos.next;
        }
        if (generatingExpected) {
            // Index 0 is lastToken itself, so the first token after it records at depth 1. A
            // scanned token earlier than lastToken is never found by this walk and is not
            // recorded.
            int index = 0;
            for (Token token = lastToken; token != null; token = token.next) {
                if (token == scanPos) {
                    addExpectedSequence(kind, index);
                    break;
                }
                index++;
            }
        }
        if (scanPos.kind != kind) {
            return true;
        }
        // The budget is spent and the match is at the frontier, so the scan ends as a success by
        // throwing. Example: with limit 3, three matching new tokens take the budget to 0 and
        // throw on the third; a mismatch on the third returns true instead.
        if (lookaheadLimit == 0 && scanPos == scanLastPos) {
            throw lookaheadError;
        }
        return false;
    }

    /**
     * Consumes the next token whatever its kind, with no check and no stale-state sweep. It still
     * advances tokenCount, so stamps and generations stay comparable.
     */
    public final Token advanceToken() {
        if (lastToken.next != null) {
            lastToken = lastToken.next;
        } else {
            lastToken = lastToken.next = tokenSource.nextToken();
        }
        nextTokenKind = -1;
        tokenCount++;
        return lastToken;
    }

    /**
     * Returns the token index places past lastToken, fetching as needed without consuming.
     * tokenAt(0) is lastToken, and tokenAt(1) is the token fetchNextKind inspects.
     */
    public final Token tokenAt(int index) {
        Token token = lastToken;
        int i = 0;
        while (i < index) {
            if (token.next != null) {
                token = token.next;
            } else {
                token = token.next = tokenSource.nextToken();
            }
            i++;
        }
        return token;
    }

    private int fetchNextKind() {
        // When the next token has not been read yet, it is fetched, linked and its kind cached in
        // one step; peekToken stays null in that case.
        if ((peekToken = lastToken.next) == null) {
            return nextTokenKind = (lastToken.next = tokenSource.nextToken()).kind;
        }
        return nextTokenKind = peekToken.kind;
    }

    /**
     * Builds a sequence one position at a time during replay and hands finished ones on to
     * expectedSequences.
     */
    private void addExpectedSequence(int kind, int depth) {
        if (depth >= sequenceBuffer.length) {
            return;
        }
        // Extending by one position appends. Example: with one kind buffered, a call at depth 2
        // stores the kind at index 1 and makes the length 2.
        if (depth == sequenceLength + 1) {
            sequenceBuffer[sequenceLength++] = kind;
            return;
        }
        // Any other depth ends the current sequence. It is copied out, and the buffer is then cut
        // back to depth with the new kind in its last slot; with depth 1 and length 2, the buffer
        // becomes that single kind.
        if (sequenceLength != 0) {

            currentSequence = new int[sequenceLength];
            for (int i = 0; i < sequenceLength; i++) {
                currentSequence[i] = sequenceBuffer[i];
            }

            outer:
            for (int[] existing : expectedSequences) {
                if (existing.length != currentSequence.length) {
                    continue;
                }
                for (int i = 0; i < currentSequence.length; i++) {
                    if (existing[i] != currentSequence[i]) continue outer;
                }
                expectedSequences.add(currentSequence);
                break;
            }

            // Depth 0, as in the final call from generateParseError, flushes without starting a
            // new sequence and leaves the buffer as it is.
            if (depth != 0) {
                sequenceLength = depth;
                sequenceBuffer[sequenceLength - 1] = kind;
            }
        }
    }

    /**
     * Gathers every kind acceptable at the failing position into single-kind sequences, adds
     * multi-token sequences from lookahead replay, and packs them with lastToken into a
     * ParseException.
     */
    private ParseException generateParseError() {
        expectedSequences.clear();
        // Index i stands for token kind i.
        boolean[] expected = new boolean[63];
        if (expectedKind >= 0) {
            expected[expectedKind] = true;
            expectedKind = -1;
        }
        for (int i = 0; i < choiceGens.length; i++) {
            // Only decision points stamped at the current tokenCount contribute. Stamps from
            // earlier counts describe positions that parsing has already passed.
            if (choiceGens[i] == tokenCount) {
                for (int j = 0; j < 32; j++) {
                    if ((choiceMask1[i] & (1 << j)) != 0) {
                        expected[j] = true;
                    }
                    if ((choiceMask2[i] & (1 << j)) != 0) {
                        expected[32 + j] = true;
                    }
                }
            }
        }
        for (int i = 0; i < 63; i++) {
            if (expected[i]) {
                currentSequence = new int[]{i};
                expectedSequences.add(currentSequence);
            }
        }
        // The buffer is emptied before replay, so sequences from an earlier error cannot leak into
        // this one.
        sequenceLength = 0;
        // Replay adds sequences from lookaheads whose reach went past the current count. The
        // depth-0 call that follows then flushes whatever sequence is still buffered.
        generateExpectedList();
        addExpectedSequence(0, 0);
        int[][] expectedArray = new int[expectedSequences.size()][];
        for (int i = 0; i < expectedSequences.size(); i++) {
            expectedArray[i] = expectedSequences.get(i);
        }
        // tokenImage comes from the implemented constants interfaces. The exception receives the
        // last token consumed with the right kind, so the rejected token is its next.
        return new ParseException(lastToken, expectedArray, tokenImage);
    }

    public final void enableTracing() {
    }

    public final void disableTracing() {
    }

    /**
     * Replays every recorded lookahead that read past the current count, with recording switched
     * on, so jjScanToken feeds addExpectedSequence. The flag is cleared afterwards so ordinary
     * lookaheads record nothing.
     */
    private void generateExpectedList() {
        generatingExpected = true;
        for (int i = 0; i < lookaheadStacks.length; i++) {
            try {
                ParseState state = lookaheadStacks[i];
                while (true) {
                    // Only states whose scan reached beyond the current count are replayed, since
                    // only those could have read tokens at or after the failing position.
                    if (state.generation > tokenCount) {
                        lookaheadLimit = state.limit;
                        scanPos = state.firstToken;
                        scanLastPos = state.firstToken;
                        switch (i) {
                            // Each stack index runs the same scan its lookahead method used, so
                            // the replay follows the same tokens and budget as the original
                            // decision.
                            case 0 -> scanGroupInTerm();
                            case 1 -> scanNestedGroup();
                            case 2 -> scanIndexedGroup();
                            case 3 -> scanIndexedAccessEntry();
                            case 4 -> scanAssignmentEntry();
                        }
                    }
                    state = state.next;
                    if (state == null) break;
                }
            } catch (LookaheadException ignored) {
            }
        }
        generatingExpected = false;
    }

    /**
     * Finds the first state in the chain that is no longer live and reuses it, or appends a new
     * one when all are live. It then records the scan's start token, budget and reach.
     */
    private void pushLookahead(int index, int limit) {
        ParseState state = lookaheadStacks[index];
        while (state.generation > tokenCount) {
            if (state.next == null) {
                state.next = new ParseState();
                state = state.next;
                break;
            }
            state = state.next;
        }
        // The reach is tokenCount plus the number of new tokens the scan read. Example: tokenCount
        // 10, limit 3, and 1 left after the scan give a generation of 12, so the state counts as
        // live until two more tokens are consumed.
        state.generation = limit + tokenCount - lookaheadLimit;
        state.firstToken = lastToken;
        state.limit = limit;
    }

    /**
     * One recorded lookahead: generation is the token count up to which its scan read, firstToken
     * is lastToken when it began, limit is its budget, and next links the following state in the
     * same stack.
     */
    static final class ParseState {
        int generation;
        Token firstToken;
        int limit;
        ParseState next;
    }

    /**
     * Extends Error so the scan methods need no throws clause. Every scan is started from a
     * lookahead method or from generateExpectedList, and both catch it.
     */
    private static final class LookaheadException extends Error {
    }
}
