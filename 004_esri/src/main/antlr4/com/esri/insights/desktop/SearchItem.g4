/*
 * Item search queries of the portal, such as title:"Sales" AND type:"Insights Workbook", turned
 * into an SQL filter by itemstore.itemstore.SearchQueryCompiler. Every term is a quoted phrase; a
 * phrase without a field name is parsed with a null fieldName.
 */
grammar SearchItem;

options { caseInsensitive = true; }

@parser::members {
    /** The fields a term or range can be searched in. */
    public enum FieldName { TITLE, TYPE, GROUP, ORGID, OWNER, OWNERFOLDER, TAGS, ID, MODIFIED }
}

query
    : conjunction EOF
    ;

conjunction
    : operands+=disjunction (AND operands+=disjunction)*
    ;

disjunction
    : operands+=factor (OR operands+=factor)*
    ;

factor
    : (NOT_OP | MINUS)? atom
    ;

atom
    : grouping
    | field
    | term[null]
    ;

grouping
    : LPAREN conjunction? RPAREN
    ;

field
    : name=FIELD_NAME COLON
      ( term[FieldName.valueOf($name.text.toUpperCase(java.util.Locale.ROOT))]
      | range[FieldName.valueOf($name.text.toUpperCase(java.util.Locale.ROOT))]
      )
    ;

term[FieldName fieldName]
    : quotedText=PHRASE
    ;

// Epoch milliseconds, both bounds inclusive.
range[FieldName fieldName]
    : LBRACKET lower=NUMBER TO upper=NUMBER RBRACKET
    ;

AND    : 'AND' ;
OR     : 'OR' ;
NOT_OP : 'NOT' ;
TO     : 'TO' ;

FIELD_NAME : 'TITLE' | 'TYPE' | 'GROUP' | 'ORGID' | 'OWNER' | 'OWNERFOLDER' | 'TAGS' | 'ID' | 'MODIFIED' ;

MINUS    : '-' ;
COLON    : ':' ;
LPAREN   : '(' ;
RPAREN   : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
NUMBER   : [0-9]+ ;

// Backslash escapes and doubled quotes are decoded by the compiler.
PHRASE : '"' ( '\\' . | '""' | ~["\\] )* '"' ;

WS : [ \t\r\n]+ -> skip ;
