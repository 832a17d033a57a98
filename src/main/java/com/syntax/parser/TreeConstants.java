package com.syntax.parser;

/**
 * Node ids of the syntax tree and their printable names; id 4 is not used by the grammar.
 */
public interface TreeConstants {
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
