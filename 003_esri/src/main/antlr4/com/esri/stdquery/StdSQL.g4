/*
 * Standard SQL conditions and calculations of the query dialect, turned into condition and
 * calculation terms by com.esri.ads2.stdquery.StdSQLVisitorImpl, which reads every alternative's
 * children by position.
 */
grammar StdSQL;

options { caseInsensitive = true; }

// The earlier alternative binds tighter.
booleanExpr
    : LPAREN booleanExpr RPAREN                                  # BracketedBoolean
    | expr (EQ | NEQ | LT | LTE | GT | GTE) expr                 # Comparison
    | expr LIKE expr                                             # Like
    | expr BETWEEN expr AND expr                                 # Between
    | expr IN LPAREN expr (COMMA expr)* RPAREN                   # In
    | expr IS NULL                                               # IsNull
    | expr IS NOT NULL                                           # IsNotNull
    | NOT booleanExpr                                            # Not
    | booleanExpr AND booleanExpr                                # And
    | booleanExpr OR booleanExpr                                 # Or
    ;

// The earlier alternative binds tighter.
expr
    : LPAREN expr RPAREN                                         # Bracketed
    | NUMBER                                                     # NumericLiteral
    | MINUS NUMBER                                               # NegativeNumericalLiteral
    | STRING                                                     # StringLiteral
    | DATE STRING                                                # DateLiteral
    | TIME STRING                                                # TimeLiteral
    | TIMESTAMP STRING                                           # TimestampLiteral
    | NULL                                                       # Null
    | CURRENT_DATE                                               # CurrentDate
    | CURRENT_TIME                                               # CurrentTime
    | CURRENT_TIMESTAMP                                          # CurrentTimestamp
    | CASE (WHEN booleanExpr THEN expr)+ (ELSE expr)? END        # CaseWhen
    | (SIN | COS | TAN | ASIN | ACOS | ATAN | LOWER | UPPER | CHAR_LENGTH | ABS | FLOOR | CEILING
       | LOG | LOG10 | SIGN) LPAREN expr RPAREN                  # UnaryRight
    | (MOD | ROUND | POWER | TRUNCATE | CONCAT) LPAREN expr COMMA expr RPAREN  # DualArgument
    | NULLIF LPAREN expr COMMA expr RPAREN                       # NullIf
    | VALUE LPAREN expr COMMA expr RPAREN                        # Value
    | DATEVALUE LPAREN expr (COMMA expr)? RPAREN                 # DateValue
    | DATEDIF LPAREN expr COMMA expr COMMA STRING RPAREN         # DateDif
    | DATE LPAREN expr COMMA expr COMMA expr
      (COMMA expr COMMA expr COMMA expr (COMMA expr)?)? RPAREN   # Date
    | CAST LPAREN expr AS (INT | FLOAT) RPAREN                   # Cast
    | SUBSTRING LPAREN expr FROM expr FOR expr RPAREN            # Substring
    | EXTRACT LPAREN (YEAR | MONTH | DAY | HOUR | MINUTE | SECOND) FROM expr RPAREN  # Extract
    | POSITION LPAREN expr IN expr RPAREN                        # Position
    | TRIM LPAREN ((BOTH | LEADING | TRAILING) expr? FROM)? expr RPAREN  # Trim
    | SUBSTITUTE LPAREN expr COMMA expr COMMA expr RPAREN        # Substitute
    | DAYOFWEEK LPAREN expr RPAREN                               # DayofWeek
    | AVG LPAREN expr RPAREN                                     # WindowFuncAvg
    | MIN LPAREN expr RPAREN                                     # WindowFuncMin
    | MAX LPAREN expr RPAREN                                     # WindowFuncMax
    | STDDEV LPAREN expr RPAREN                                  # WindowFuncStddev
    | SUM LPAREN expr RPAREN                                     # WindowFuncSum
    | (IDENTIFIER | QUOTED_IDENTIFIER) DOT (IDENTIFIER | QUOTED_IDENTIFIER)  # Reference
    | (IDENTIFIER | QUOTED_IDENTIFIER)                           # Column
    | MINUS expr                                                 # Negation
    | expr (MUL | DIV) expr                                      # MultiplyOrDivide
    | expr (PLUS | MINUS) expr                                   # AddOrSubtract
    ;

AND               : 'AND' ;
OR                : 'OR' ;
NOT               : 'NOT' ;
IS                : 'IS' ;
NULL              : 'NULL' ;
IN                : 'IN' ;
LIKE              : 'LIKE' ;
BETWEEN           : 'BETWEEN' ;
CASE              : 'CASE' ;
WHEN              : 'WHEN' ;
THEN              : 'THEN' ;
ELSE              : 'ELSE' ;
END               : 'END' ;
FROM              : 'FROM' ;
FOR               : 'FOR' ;
AS                : 'AS' ;
CURRENT_DATE      : 'CURRENT_DATE' ;
CURRENT_TIME      : 'CURRENT_TIME' ;
CURRENT_TIMESTAMP : 'CURRENT_TIMESTAMP' ;
DATE              : 'DATE' ;
TIME              : 'TIME' ;
TIMESTAMP         : 'TIMESTAMP' ;
SIN               : 'SIN' ;
COS               : 'COS' ;
TAN               : 'TAN' ;
ASIN              : 'ASIN' ;
ACOS              : 'ACOS' ;
ATAN              : 'ATAN' ;
LOWER             : 'LOWER' ;
UPPER             : 'UPPER' ;
CHAR_LENGTH       : 'CHAR_LENGTH' ;
ABS               : 'ABS' ;
FLOOR             : 'FLOOR' ;
CEILING           : 'CEILING' ;
LOG               : 'LOG' ;
LOG10             : 'LOG10' ;
SIGN              : 'SIGN' ;
MOD               : 'MOD' ;
ROUND             : 'ROUND' ;
POWER             : 'POWER' ;
TRUNCATE          : 'TRUNCATE' ;
CONCAT            : 'CONCAT' ;
NULLIF            : 'NULLIF' ;
VALUE             : 'VALUE' ;
DATEVALUE         : 'DATEVALUE' ;
DATEDIF           : 'DATEDIF' ;
CAST              : 'CAST' ;
INT               : 'INT' ;
FLOAT             : 'FLOAT' ;
SUBSTRING         : 'SUBSTRING' ;
EXTRACT           : 'EXTRACT' ;
YEAR              : 'YEAR' ;
MONTH             : 'MONTH' ;
DAY               : 'DAY' ;
HOUR              : 'HOUR' ;
MINUTE            : 'MINUTE' ;
SECOND            : 'SECOND' ;
POSITION          : 'POSITION' ;
TRIM              : 'TRIM' ;
BOTH              : 'BOTH' ;
LEADING           : 'LEADING' ;
TRAILING          : 'TRAILING' ;
SUBSTITUTE        : 'SUBSTITUTE' ;
DAYOFWEEK         : 'DAYOFWEEK' ;
AVG               : 'AVG' ;
MIN               : 'MIN' ;
MAX               : 'MAX' ;
STDDEV            : 'STDDEV' ;
SUM               : 'SUM' ;

LPAREN : '(' ;
RPAREN : ')' ;
COMMA  : ',' ;
DOT    : '.' ;
PLUS   : '+' ;
MINUS  : '-' ;
MUL    : '*' ;
DIV    : '/' ;
EQ     : '=' ;
NEQ    : '<>' | '!=' ;
LTE    : '<=' ;
GTE    : '>=' ;
LT     : '<' ;
GT     : '>' ;

NUMBER : ( [0-9]+ ( '.' [0-9]* )? | '.' [0-9]+ ) ( 'E' [+-]? [0-9]+ )? ;

// A quote inside a string or a quoted name is written twice.
STRING            : '\'' ( ~'\'' | '\'\'' )* '\'' ;
QUOTED_IDENTIFIER : '"' ( ~'"' | '""' )* '"' ;
IDENTIFIER        : [\p{L}_] [\p{L}\p{N}_]* ;

WS : [ \t\r\n]+ -> skip ;
