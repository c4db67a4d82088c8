/*
 * Standard SQL value expressions and predicates (filters, layer definition queries), turned into
 * Expression trees by StandardSQLVisitorImpl.
 */
grammar StandardSQL;

options { caseInsensitive = true; }

node
    : predicate EOF
    | expr EOF
    ;

// The earlier alternative binds tighter.
predicate
    : LPAREN inner=predicate RPAREN                                            # BracketedBoolean
    | parameter1=expr EQ parameter2=expr                                       # Equals
    | parameter1=expr NEQ parameter2=expr                                      # NotEquals
    | parameter1=expr LT parameter2=expr                                       # LessThan
    | parameter1=expr LTE parameter2=expr                                      # LessThanOrEquals
    | parameter1=expr GT parameter2=expr                                       # GreaterThan
    | parameter1=expr GTE parameter2=expr                                      # GreaterThanOrEquals
    | parameter1=expr LIKE parameter2=expr                                     # Like
    | parameter1=expr IN LPAREN values+=expr (COMMA values+=expr)* RPAREN      # In
    | valueToCompare=expr BETWEEN low=expr AND high=expr                       # Between
    | parameter=expr IS NULL                                                   # IsNull
    | parameter=expr IS NOT NULL                                               # IsNotNull
    | NOT parameter=predicate                                                  # Not
    | predicate AND predicate                                                  # And
    | predicate OR predicate                                                   # Or
    ;

// The earlier alternative binds tighter. Multiply and Divide share one level, as do Add and
// Subtract: the right operand of Divide and of Subtract is parsed at the level given by <p=n>
// (that of the right operand of Multiply and of Add), so that a / b * c and a - b + c group
// from the left. The levels count the operator alternatives from the last (Concat = 1).
expr
    : LPAREN inner=expr RPAREN                                                 # Bracketed
    | NUMBER                                                                   # NumericLiteral
    | MINUS NUMBER                                                             # NegativeNumericalLiteral
    | STRING                                                                   # StringLiteral
    | DATE STRING                                                              # DateLiteral
    | TIME STRING                                                              # TimeLiteral
    | TIMESTAMP STRING                                                         # TimestampLiteral
    | NULL                                                                     # Null
    | CURRENT_DATE                                                             # CurrentDate
    | CURRENT_TIME                                                             # CurrentTime
    | CURRENT_TIMESTAMP                                                        # CurrentTimestamp
    | ABS LPAREN parameter=expr RPAREN                                         # Abs
    | ACOS LPAREN parameter=expr RPAREN                                        # ACos
    | ASIN LPAREN parameter=expr RPAREN                                        # ASin
    | ATAN LPAREN parameter=expr RPAREN                                        # ATan
    | CEILING LPAREN parameter=expr RPAREN                                     # Ceiling
    | COS LPAREN parameter=expr RPAREN                                         # Cos
    | COSH LPAREN parameter=expr RPAREN                                        # CosH
    | FLOOR LPAREN parameter=expr RPAREN                                       # Floor
    | LOG LPAREN parameter=expr RPAREN                                         # Log
    | LOG10 LPAREN parameter=expr RPAREN                                       # Log10
    | SIGN LPAREN parameter=expr RPAREN                                        # Sign
    | SIN LPAREN parameter=expr RPAREN                                         # Sin
    | SINH LPAREN parameter=expr RPAREN                                        # SinH
    | TAN LPAREN parameter=expr RPAREN                                         # Tan
    | TANH LPAREN parameter=expr RPAREN                                        # TanH
    | LOWER LPAREN parameter=expr RPAREN                                       # Lower
    | UPPER LPAREN parameter=expr RPAREN                                       # Upper
    | CHAR_LENGTH LPAREN parameter=expr RPAREN                                 # CharLength
    | MOD LPAREN parameter1=expr COMMA parameter2=expr RPAREN                  # Mod
    | POWER LPAREN parameter1=expr COMMA parameter2=expr RPAREN                # Power
    | ROUND LPAREN parameter1=expr COMMA parameter2=expr RPAREN                # Round
    | TRUNCATE LPAREN parameter1=expr COMMA parameter2=expr RPAREN             # Truncate
    | NULLIF LPAREN parameter1=expr COMMA parameter2=expr RPAREN               # NullIf
    | CONCAT LPAREN parameter1=expr COMMA parameter2=expr RPAREN               # Concat
    | POSITION LPAREN parameter1=expr IN parameter2=expr RPAREN                # Position
    | SUBSTRING LPAREN parameter1=expr FROM parameter2=expr FOR parameter3=expr RPAREN  # Substring
    | TRIM LPAREN (type=(BOTH | LEADING | TRAILING) parameter1=expr? FROM)? parameter2=expr RPAREN  # Trim
    | CAST LPAREN parameter=expr AS (INT | INTEGER | SMALLINT) RPAREN          # CastInt
    | CAST LPAREN parameter=expr AS (FLOAT | REAL | DOUBLE) RPAREN             # CastFloat
    | EXTRACT LPAREN YEAR FROM parameter=expr RPAREN                           # ExtractYear
    | EXTRACT LPAREN MONTH FROM parameter=expr RPAREN                          # ExtractMonth
    | EXTRACT LPAREN DAY FROM parameter=expr RPAREN                            # ExtractDay
    | EXTRACT LPAREN HOUR FROM parameter=expr RPAREN                           # ExtractHour
    | EXTRACT LPAREN MINUTE FROM parameter=expr RPAREN                         # ExtractMinute
    | EXTRACT LPAREN SECOND FROM parameter=expr RPAREN                         # ExtractSecond
    | ( IDENTIFIER | QUOTED_IDENTIFIER
      | ABS | ACOS | ASIN | ATAN | CEILING | COS | COSH | FLOOR | LOG | LOG10 | SIGN
      | SIN | SINH | TAN | TANH | LOWER | UPPER | CHAR_LENGTH | MOD | POWER | ROUND
      | TRUNCATE | NULLIF | CONCAT | POSITION | SUBSTRING | TRIM | CAST | EXTRACT
      | DATE | TIME | TIMESTAMP | YEAR | MONTH | DAY | HOUR | MINUTE | SECOND | BOTH
      | LEADING | TRAILING | INT | INTEGER | SMALLINT | FLOAT | REAL | DOUBLE
      )                                                                        # Column
    | MINUS parameter=expr                                                     # Negation
    | parameter1=expr MUL parameter2=expr                                      # Multiply
    | parameter1=expr DIV parameter2=expr<p=6>                                 # Divide
    | parameter1=expr PLUS parameter2=expr                                     # Add
    | parameter1=expr MINUS parameter2=expr<p=4>                               # Subtract
    | parameter1=expr CONCAT_OP parameter2=expr                                # Concat
    ;

// Keywords; those that name functions, types and date parts may also be column names.
AND               : 'AND' ;
OR                : 'OR' ;
NOT               : 'NOT' ;
IS                : 'IS' ;
NULL              : 'NULL' ;
IN                : 'IN' ;
LIKE              : 'LIKE' ;
BETWEEN           : 'BETWEEN' ;
FROM              : 'FROM' ;
FOR               : 'FOR' ;
AS                : 'AS' ;
CURRENT_DATE      : 'CURRENT_DATE' ;
CURRENT_TIME      : 'CURRENT_TIME' ;
CURRENT_TIMESTAMP : 'CURRENT_TIMESTAMP' ;
ABS               : 'ABS' ;
ACOS              : 'ACOS' ;
ASIN              : 'ASIN' ;
ATAN              : 'ATAN' ;
CEILING           : 'CEILING' ;
COS               : 'COS' ;
COSH              : 'COSH' ;
FLOOR             : 'FLOOR' ;
LOG               : 'LOG' ;
LOG10             : 'LOG10' ;
SIGN              : 'SIGN' ;
SIN               : 'SIN' ;
SINH              : 'SINH' ;
TAN               : 'TAN' ;
TANH              : 'TANH' ;
LOWER             : 'LOWER' ;
UPPER             : 'UPPER' ;
CHAR_LENGTH       : 'CHAR_LENGTH' ;
MOD               : 'MOD' ;
POWER             : 'POWER' ;
ROUND             : 'ROUND' ;
TRUNCATE          : 'TRUNCATE' ;
NULLIF            : 'NULLIF' ;
CONCAT            : 'CONCAT' ;
POSITION          : 'POSITION' ;
SUBSTRING         : 'SUBSTRING' ;
TRIM              : 'TRIM' ;
CAST              : 'CAST' ;
EXTRACT           : 'EXTRACT' ;
DATE              : 'DATE' ;
TIME              : 'TIME' ;
TIMESTAMP         : 'TIMESTAMP' ;
YEAR              : 'YEAR' ;
MONTH             : 'MONTH' ;
DAY               : 'DAY' ;
HOUR              : 'HOUR' ;
MINUTE            : 'MINUTE' ;
SECOND            : 'SECOND' ;
BOTH              : 'BOTH' ;
LEADING           : 'LEADING' ;
TRAILING          : 'TRAILING' ;
INT               : 'INT' ;
INTEGER           : 'INTEGER' ;
SMALLINT          : 'SMALLINT' ;
FLOAT             : 'FLOAT' ;
REAL              : 'REAL' ;
DOUBLE            : 'DOUBLE' ;

LPAREN    : '(' ;
RPAREN    : ')' ;
COMMA     : ',' ;
PLUS      : '+' ;
MINUS     : '-' ;
MUL       : '*' ;
DIV       : '/' ;
CONCAT_OP : '||' ;
EQ        : '=' ;
NEQ       : '<>' | '!=' ;
LTE       : '<=' ;
GTE       : '>=' ;
LT        : '<' ;
GT        : '>' ;

NUMBER : ( [0-9]+ ( '.' [0-9]* )? | '.' [0-9]+ ) ( 'E' [+-]? [0-9]+ )? ;

// A quote inside a string or a quoted name is written twice.
STRING            : '\'' ( ~'\'' | '\'\'' )* '\'' ;
QUOTED_IDENTIFIER : '"' ( ~'"' | '""' )* '"' ;
IDENTIFIER        : [\p{L}_] [\p{L}\p{N}_]* ;

WS : [ \t\r\n]+ -> skip ;
