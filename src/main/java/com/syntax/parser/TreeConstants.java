package com.syntax.parser;

/**
 * Node ids of the syntax tree and their printable names; id 4 is not used by the grammar.
 */
public interface TreeConstants {
    int NODE_ROOT = 0;
    int NODE_STATEMENT = 1;
    int NODE_DECLARATION = 2;
    int NODE_BLOCK = 3;
    int NODE_SEQUENCE = 5;
    int NODE_ASSIGN = 6;
    int NODE_GROUP = 7;
    int NODE_GROUP_PARAMETERS = 8;
    int NODE_CHOICE = 9;
    int NODE_EQUALITY = 10;
    int NODE_RELATIONAL = 11;
    int NODE_ADDITIVE_FIRST = 12;
    int NODE_ADDITIVE_SECOND = 13;
    int NODE_MULTIPLICATIVE_SECOND = 14;
    int NODE_MULTIPLICATIVE_FIRST = 15;
    int NODE_MULTIPLICATIVE_FOURTH = 16;
    int NODE_MULTIPLICATIVE_THIRD = 17;
    int NODE_POWER = 18;
    int NODE_GROUP_INVOKE = 19;
    int NODE_IN = 20;
    int NODE_ENTRY = 21;
    int NODE_INCREMENT = 22;
    int NODE_DECREMENT = 23;
    int NODE_PRIMITIVE = 24;
    int NODE_UNARY = 25;
    int NODE_PRIMARY = 26;
    int NODE_LITERAL = 27;
    int NODE_VALUE_ACCESS = 28;
    int NODE_METHOD_CALL = 29;
    int NODE_VALUE_PARAMETERS = 30;
    int NODE_CONDITION = 31;
    int NODE_EXPRESSION = 32;
    int NODE_WHILE = 33;
    int NODE_NAME = 34;
    int NODE_ASSIGNMENT = 35;
    int NODE_FIRST_SIGNED = 36;
    int NODE_SECOND_SIGNED = 37;
    int NODE_STRING = 38;
    int NODE_INT = 39;
    int NODE_BOOL = 40;
    int NODE_NULL = 41;

    String[] nodeNames = {
        "Root", "Statement", "Declaration", "Block", "Void", "Sequence",
        "Assign", "Group", "GroupParameters", "Choice", "Equality", "Relational",
        "AdditiveFirst", "AdditiveSecond", "MultiplicativeSecond", "MultiplicativeFirst", "MultiplicativeFourth", "MultiplicativeThird",
        "Power", "GroupInvoke", "In", "Entry", "Increment", "Decrement",
        "Primitive", "Unary", "Primary", "Literal", "ValueAccess", "MethodCall",
        "ValueParameters", "Condition", "Expression", "While", "Name", "Assignment",
        "FirstSigned", "SecondSigned", "String", "Int", "Bool", "Null"
    };
}
