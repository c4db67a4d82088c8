/*
 * Calculated-field formulas, turned into Expression trees by CalcFieldVisitorImpl.
 * A function name and its opening parenthesis form one token, so every call's arguments sit at
 * fixed child positions (for example DATEDIF(a, b, 'd'): the unit is child 5 of seven).
 */
grammar CalcField;

options { caseInsensitive = true; }

calcField
    : expression EOF
    ;

// Logical level; the earlier alternative binds tighter.
expression
    : expression IS NOT? NULL            # NullCheck
    | expression AND expression          # AndOp
    | expression OR expression           # OrOp
    | opExpr                            # GoToOtherOp
    ;

// Arithmetic and comparison level; the earlier alternative binds tighter.
opExpr
    : opExpr op=(MUL | DIV) opExpr                          # OtherOp
    | opExpr op=(PLUS | MINUS | AMP) opExpr                 # AddSubConcat
    | opExpr op=(EQ | NEQ | LT | LTE | GT | GTE) opExpr      # OtherOp
    | powExpr                                                 # GoToPow
    ;

powExpr
    : powExpr POW atom                   # Pow
    | atom                               # GoToAtom
    ;

atom
    : MINUS? parensExpr                  # GoToParens
    | MINUS? intLiteral                  # GoToInt
    | MINUS? floatLiteral                # GoToFloat
    | MINUS? field                       # GoToField
    | MINUS? string                      # GoToString
    | function                           # GoToFunction
    ;

parensExpr
    : LPAREN expression RPAREN           # Parens
    ;

// The amount added by DATEADD and TIMEADD.
dateTimeAddNum
    : MINUS? dateTimeAddNumVal           # GoToDateTimeAddNum
    ;

dateTimeAddNumVal
    : intLiteral
    | floatLiteral
    | field
    | parensExpr
    | function
    ;

string
    : SQ_STRING                          # SingleQuotedString
    | DQ_STRING                          # DoubleQuotedString
    ;

intLiteral
    : INT                                # Int
    ;

floatLiteral
    : FLOAT                              # Float
    ;

field
    : ID
    ;

function
    : lower                              # GoToLower
    | upper                              # GoToUpper
    | MINUS? left                        # GoToLeft
    | MINUS? right                       # GoToRight
    | mid                                # GoToMid
    | trim                               # GoToTrim
    | concatenate                        # GoToConcat
    | now                                # GoToNow
    | dateValue                          # GoToDateValue
    | dateDif                            # GoToDateDif
    | timeDif                            # GoToTimeDif
    | dateAdd                            # GoToDateAdd
    | timeAdd                            # GoToTimeAdd
    | MINUS? value                       # GoToValue
    | find                               # GoToFind
    | ifFunction                         # GoToIf
    | and                                # GoToAnd
    | or                                 # GoToOr
    | date                               # GoToDate
    | time                               # GoToTime
    | substitute                         # GoToSubstitute
    | not                                # GoToNot
    | MINUS? ceiling                     # GoToCeiling
    | MINUS? floor                       # GoToFloor
    | MINUS? ln                          # GoToLn
    | MINUS? log                         # GoToLog
    | MINUS? abs                         # GoToAbs
    | MINUS? round                       # GoToRound
    | MINUS? cos                         # GoToCos
    | MINUS? sin                         # GoToSin
    | MINUS? tan                         # GoToTan
    | MINUS? power                       # GoToPower
    | MINUS? stDev                       # GoToStDev
    | MINUS? avg                         # GoToAvg
    | MINUS? sum                         # GoToSum
    | MINUS? min                         # GoToMin
    | MINUS? max                         # GoToMax
    | pointX                             # GoToPointX
    | pointY                             # GoToPointY
    | rowNum                             # GoToRowNumFn
    | nullFunction                       # GoToNull
    | notNullFunction                    # GoToNotNull
    ;

not             : NOT_F expression RPAREN ;
sum             : SUM_F expression RPAREN ;
min             : MIN_F expression RPAREN ;
max             : MAX_F expression RPAREN ;
avg             : AVG_F expression RPAREN ;
stDev           : STDEV_F expression RPAREN ;
lower           : LOWER_F expression RPAREN ;
upper           : UPPER_F expression RPAREN ;
left            : LEFT_F expression (COMMA expression)? RPAREN ;
right           : RIGHT_F expression (COMMA expression)? RPAREN ;
mid             : MID_F expression COMMA expression (COMMA expression)? RPAREN ;
trim            : TRIM_F expression RPAREN ;
concatenate     : CONCATENATE_F expression (COMMA expression)* RPAREN ;
dateValue       : DATEVALUE_F expression (COMMA expression)? RPAREN ;
dateDif         : DATEDIF_F expression COMMA expression (COMMA string)? RPAREN ;
timeDif         : TIMEDIF_F expression COMMA expression (COMMA string)? RPAREN ;
dateAdd         : DATEADD_F expression COMMA dateTimeAddNum (COMMA string)? RPAREN ;
timeAdd         : TIMEADD_F expression COMMA dateTimeAddNum COMMA string RPAREN ;
now             : NOW_F RPAREN ;
ln              : LN_F expression RPAREN ;
log             : LOG_F expression (COMMA expression)? RPAREN ;
abs             : ABS_F expression RPAREN ;
round           : ROUND_F expression (COMMA expression)? RPAREN ;
cos             : COS_F expression RPAREN ;
sin             : SIN_F expression RPAREN ;
tan             : TAN_F expression RPAREN ;
power           : POWER_F expression COMMA expression RPAREN ;
value           : VALUE_F expression (COMMA expression)? RPAREN ;
find            : FIND_F expression COMMA expression (COMMA expression)? RPAREN ;
ifFunction      : IF_F expression COMMA expression (COMMA expression)? RPAREN # If ;
and             : AND_F expression (COMMA expression)* RPAREN ;
or              : OR_F expression (COMMA expression)* RPAREN ;
date            : DATE_F expression COMMA expression COMMA expression
                  (COMMA expression (COMMA expression (COMMA expression (COMMA expression)?)?)?)? RPAREN ;
time            : TIME_F expression COMMA expression COMMA expression (COMMA expression)? RPAREN ;
ceiling         : CEILING_F expression RPAREN ;
floor           : FLOOR_F expression RPAREN ;
substitute      : SUBSTITUTE_F expression COMMA expression COMMA expression RPAREN ;
pointX          : POINTX_F expression RPAREN ;
pointY          : POINTY_F expression RPAREN ;
rowNum          : ROWNUM_F expression (COMMA expression)* RPAREN ;
nullFunction    : ISNULL_F expression RPAREN ;
notNullFunction : ISNOTNULL_F expression RPAREN ;

// Function names, each with its opening parenthesis.
NOT_F         : 'NOT(' ;
SUM_F         : 'SUM(' ;
MIN_F         : 'MIN(' ;
MAX_F         : 'MAX(' ;
AVG_F         : 'AVG(' ;
STDEV_F       : 'STDEV(' ;
LOWER_F       : 'LOWER(' ;
UPPER_F       : 'UPPER(' ;
LEFT_F        : 'LEFT(' ;
RIGHT_F       : 'RIGHT(' ;
MID_F         : 'MID(' ;
TRIM_F        : 'TRIM(' ;
CONCATENATE_F : 'CONCATENATE(' ;
DATEVALUE_F   : 'DATEVALUE(' ;
DATEDIF_F     : 'DATEDIF(' ;
TIMEDIF_F     : 'TIMEDIF(' ;
DATEADD_F     : 'DATEADD(' ;
TIMEADD_F     : 'TIMEADD(' ;
NOW_F         : 'NOW(' ;
LN_F          : 'LN(' ;
LOG_F         : 'LOG(' ;
ABS_F         : 'ABS(' ;
ROUND_F       : 'ROUND(' ;
COS_F         : 'COS(' ;
SIN_F         : 'SIN(' ;
TAN_F         : 'TAN(' ;
POWER_F       : 'POWER(' ;
VALUE_F       : 'VALUE(' ;
FIND_F        : 'FIND(' ;
IF_F          : 'IF(' ;
AND_F         : 'AND(' ;
OR_F          : 'OR(' ;
DATE_F        : 'DATE(' ;
TIME_F        : 'TIME(' ;
CEILING_F     : 'CEILING(' ;
FLOOR_F       : 'FLOOR(' ;
SUBSTITUTE_F  : 'SUBSTITUTE(' ;
POINTX_F      : 'POINTX(' ;
POINTY_F      : 'POINTY(' ;
ROWNUM_F      : 'ROWNUM(' ;
ISNULL_F      : 'ISNULL(' ;
ISNOTNULL_F   : 'ISNOTNULL(' ;

AND  : 'AND' ;
OR   : 'OR' ;
NOT  : 'NOT' ;
IS   : 'IS' ;
NULL : 'NULL' ;

LPAREN : '(' ;
RPAREN : ')' ;
COMMA  : ',' ;
PLUS   : '+' ;
MINUS  : '-' ;
AMP    : '&' ;
MUL    : '*' ;
DIV    : '/' ;
POW    : '^' ;
EQ     : '=' ;
NEQ    : '<>' ;
LTE    : '<=' ;
GTE    : '>=' ;
LT     : '<' ;
GT     : '>' ;

FLOAT : [0-9]+ '.' [0-9]* | '.' [0-9]+ ;
INT   : [0-9]+ ;

// A quote inside a string is written twice.
SQ_STRING : '\'' ( ~'\'' | '\'\'' )* '\'' ;
DQ_STRING : '"' ( ~'"' | '""' )* '"' ;

// Field names are matched exactly against the dataset's fields.
ID : [\p{L}_] [\p{L}\p{N}_]* ;

WS : [ \t\r\n]+ -> skip ;
