// Stand-in for the database client API (matrix.db): the where expressions of queries and list commands.
package matrix.db;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Recursive-descent parser of where expressions:
 * <pre>
 * or     := and ( ('||' | 'or') and )*
 * and    := term ( ('&amp;&amp;' | 'and') term )*
 * term   := '(' or ')' | select op value | select 'matchlist' value separator
 * op     := '==' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;='
 * </pre>
 * A select is a bare word ({@code modified}, {@code attribute[Part Number]}, {@code from.id}); a value is
 * quoted ('..' or "..") or a bare word. Values that are dates (database or generic format) on both sides
 * compare as dates, numbers as numbers, anything else as text. A select with several values holds when
 * one of them does ({@code !=}: when none is equal); a select without value compares as ''.
 * {@code matchlist} holds when a value matches one of the separated patterns ('*' wildcards).
 */
final class WhereExpression {

    private static final String OPERATOR_CHARS = "=!<>&|()";

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    /** Quoted tokens are literal values, never operators. */
    private final List<Boolean> quoted = new ArrayList<>();
    private int position;

    private WhereExpression(String text) {
        this.text = text;
    }

    /** Parses the expression; an empty or null one holds for every object. */
    static Predicate<Database.DbObject> parse(String text) throws MatrixException {
        if (text == null || text.trim().isEmpty()) {
            return object -> true;
        }
        final WhereExpression parser = new WhereExpression(text);
        parser.tokenize();
        final Predicate<Database.DbObject> predicate = parser.or();
        if (parser.position < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.tokens.get(parser.position) + "'");
        }
        return predicate;
    }

    private void tokenize() throws MatrixException {
        int i = 0;
        while (i < this.text.length()) {
            final char c = this.text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                final int end = this.text.indexOf(c, i + 1);
                if (end < 0) {
                    throw error("unterminated quote");
                }
                add(this.text.substring(i + 1, end), true);
                i = end + 1;
            } else if (OPERATOR_CHARS.indexOf(c) >= 0) {
                final String two = i + 1 < this.text.length() ? this.text.substring(i, i + 2) : "";
                final boolean isTwo = two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("&&") || two.equals("||");
                add(isTwo ? two : String.valueOf(c), false);
                i += isTwo ? 2 : 1;
            } else {
                final int start = i;
                int depth = 0;
                while (i < this.text.length()) {
                    final char w = this.text.charAt(i);
                    if (depth == 0 && (Character.isWhitespace(w) || OPERATOR_CHARS.indexOf(w) >= 0 || w == '\'' || w == '"')) {
                        break;
                    }
                    depth += (w == '[') ? 1 : (w == ']') ? -1 : 0;
                    i++;
                }
                add(this.text.substring(start, i), false);
            }
        }
    }

    private void add(String token, boolean isQuoted) {
        this.tokens.add(token);
        this.quoted.add(isQuoted);
    }

    private boolean accept(String... operators) {
        if (this.position < this.tokens.size() && !this.quoted.get(this.position)) {
            for (String operator : operators) {
                if (operator.equalsIgnoreCase(this.tokens.get(this.position))) {
                    this.position++;
                    return true;
                }
            }
        }
        return false;
    }

    private String operand(String what) throws MatrixException {
        if (this.position >= this.tokens.size() || (!this.quoted.get(this.position) && OPERATOR_CHARS.indexOf(this.tokens.get(this.position).charAt(0)) >= 0)) {
            throw error("missing " + what);
        }
        return this.tokens.get(this.position++);
    }

    private Predicate<Database.DbObject> or() throws MatrixException {
        Predicate<Database.DbObject> left = and();
        while (accept("||", "or")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<Database.DbObject> and() throws MatrixException {
        Predicate<Database.DbObject> left = term();
        while (accept("&&", "and")) {
            left = left.and(term());
        }
        return left;
    }

    private Predicate<Database.DbObject> term() throws MatrixException {
        if (accept("(")) {
            final Predicate<Database.DbObject> inner = or();
            if (!accept(")")) {
                throw error("missing ')'");
            }
            return inner;
        }
        final String select = operand("select");
        if (accept("matchlist")) {
            final String list = operand("match list");
            final String separator = operand("match list separator");
            final List<String> patterns = List.of(list.split(Pattern.quote(separator), -1));
            return object -> values(object, select).stream().anyMatch(v -> patterns.stream().anyMatch(p -> Database.matchesPattern(p.trim(), v)));
        }
        for (String operator : new String[] { "==", "!=", "<=", ">=", "<", ">" }) {
            if (accept(operator)) {
                final String value = operand("value");
                if (operator.equals("!=")) {
                    return object -> values(object, select).stream().noneMatch(v -> compare(v, value) == 0);
                }
                return object -> values(object, select).stream().anyMatch(v -> holds(operator, compare(v, value)));
            }
        }
        throw error("missing operator after '" + select + "'");
    }

    private static List<String> values(Database.DbObject object, String select) {
        final List<String> values = Database.values(object, select);
        return values.isEmpty() ? List.of("") : values;
    }

    private static boolean holds(String operator, int comparison) {
        switch (operator) {
        case "==":
            return comparison == 0;
        case "<":
            return comparison < 0;
        case "<=":
            return comparison <= 0;
        case ">":
            return comparison > 0;
        default:
            return comparison >= 0;
        }
    }

    private static int compare(String left, String right) {
        final Instant leftDate = Database.parseDate(left);
        final Instant rightDate = Database.parseDate(right);
        if (leftDate != null && rightDate != null) {
            return leftDate.compareTo(rightDate);
        }
        try {
            return new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    private MatrixException error(String message) {
        return new MatrixException("Invalid where expression '" + this.text + "': " + message);
    }
}
