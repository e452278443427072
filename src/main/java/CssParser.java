/*
 * Tokenizes and parses CSS text by hand and stores each rule's declarations under a selector key
 * in a caller-supplied table, then offers static helpers that read such tables back.
 * parseStyleSheet and parseInlineStyle drive a recursive-descent parser that pulls tokens from
 * lexToken, which reads characters one by one into a shared buffer. Several values of one property
 * are linked through CssValue.next. setResultTable must be called before parseStyleSheet. Because
 * lexer and parser state live in fields, one instance parses one text at a time. The static
 * methods copy values into fixed holder slots and convert single values to colors, pixel counts
 * and codes.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class CssParser {
	/**
	 * Value Reader.read returns at end of input; current holds it once the text is used up.
	 */
	private static final int EOF = -1;

	// token types produced by the lexer
	private static final int TK_EOF = 0;
	private static final int TK_OPENSCOPE = 1; // {
	private static final int TK_CLOSESCOPE = 2; // }
	private static final int TK_EQUALS = 3; // =
	private static final int TK_PLUS = 4; // +
	private static final int TK_MINUS = 5; // -
	private static final int TK_COMMA = 6; // ,
	private static final int TK_DOT = 7; // .
	private static final int TK_SEMICOLON = 8; // ;
	private static final int TK_GREATER = 9; // >
	private static final int TK_SLASH = 10; // /
	private static final int TK_LEFTSQUARE = 11; // [
	private static final int TK_RIGHTSQUARE = 12; // ]
	private static final int TK_STAR = 13; // *
	private static final int TK_LEFTPAREN = 14; // (
	private static final int TK_RIGHTPAREN = 15; // )
	private static final int TK_COLON = 16; // :
	private static final int TK_SPACE = 17;
	private static final int TK_COMMENT = 18;
	private static final int TK_STRING = 19;
	private static final int TK_IDENT = 20;
	private static final int TK_CDO = 21; // <!--
	private static final int TK_CDC = 22; // -->
	private static final int TK_IMPORTANT = 23;
	private static final int TK_INT = 24;
	private static final int TK_EQMATCH = 25; // |=
	private static final int TK_MATCH = 26; // ~=
	private static final int TK_HASH_HEX = 27;
	private static final int TK_AT_KEYWORD = 29;
	/**
	 * TK_INT, TK_STRING, TK_IDENT, TK_DIMENSION, TK_PERCENTAGE, TK_URL and TK_FUNCTION carry the
	 * same numbers as the matching NK_ value types below, which lets parseValue pass a percentage
	 * token type straight through as its value type.
	 */
	private static final int TK_DIMENSION = 34;
	private static final int TK_PERCENTAGE = 42;
	private static final int TK_URL = 51;
	private static final int TK_FUNCTION = 52;
	private static final int TK_REAL = 54;

	// selector node types
	private static final short NK_SELECTOR_IDENT = 1;
	/**
	 * Combinator node types: parseSelector builds these with a left and a right child, while the
	 * other NK_SELECTOR_ types are named leaves made by parseSimpleSelector.
	 */
	private static final short NK_SELECTOR_CONTAINS_ANCESTOR = 3;
	private static final short NK_SELECTOR_CHILD = 4;
	private static final short NK_SELECTOR_ADJACENT = 5;
	private static final short NK_SELECTOR_ATTR = 6;
	private static final short NK_SELECTOR_ID = 7;
	private static final short NK_SELECTOR_CLASS = 8;
	private static final short NK_SELECTOR_PSEUDO = 9;

	// value node types
	private static final short NK_STRING = 19;
	private static final short NK_IDENT = 20;
	private static final short NK_INTEGER = 24;
	private static final short NK_DIMENSION = 34;
	private static final short NK_PERCENT = 42;
	private static final short NK_URI = 51;
	private static final short NK_FUNCTION = 52;
	/**
	 * Type of values whose text is '#' plus hex digits, made from hash tokens and from rgb()
	 * calls.
	 */
	private static final short NK_HEX_COLOR = 56;

	// slots of the property holder array
	private static final int KW_BACKGROUND_IMAGE = 0;
	private static final int KW_BACKGROUND_COLOR = 1;
	private static final int KW_BACKGROUND_REPEAT = 2;
	private static final int KW_BACKGROUND_ATTACHMENT = 3;
	/**
	 * First background position value; the unnamed slot 5 right after it takes the second one.
	 */
	private static final int KW_BACKGROUND_POSITION = 4;
	private static final int KW_BORDER_TOP_WIDTH = 6;
	private static final int KW_BORDER_LEFT_WIDTH = 7;
	private static final int KW_BORDER_BOTTOM_WIDTH = 8;
	private static final int KW_BORDER_RIGHT_WIDTH = 9;
	private static final int KW_BORDER_TOP_STYLE = 10;
	private static final int KW_BORDER_LEFT_STYLE = 11;
	private static final int KW_BORDER_BOTTOM_STYLE = 12;
	private static final int KW_BORDER_RIGHT_STYLE = 13;
	private static final int KW_BORDER_TOP_COLOR = 14;
	private static final int KW_BORDER_LEFT_COLOR = 15;
	private static final int KW_BORDER_BOTTOM_COLOR = 16;
	private static final int KW_BORDER_RIGHT_COLOR = 17;
	private static final int KW_MARGIN_TOP = 18;
	private static final int KW_MARGIN_LEFT = 19;
	private static final int KW_MARGIN_BOTTOM = 20;
	private static final int KW_MARGIN_RIGHT = 21;
	private static final int KW_PADDING_TOP = 22;
	private static final int KW_PADDING_LEFT = 23;
	private static final int KW_PADDING_BOTTOM = 24;
	private static final int KW_PADDING_RIGHT = 25;
	private static final int KW_FONT_SIZE = 26;
	private static final int KW_FONT_WEIGHT = 27;
	private static final int KW_TEXT_DECORATION = 28;
	private static final int KW_VERTICAL_ALIGN = 29;
	private static final int KW_TEXT_ALIGN = 30;
	private static final int KW_COLOR = 31;
	private static final int KW_WIDTH = 32;
	private static final int KW_HEIGHT = 33;
	private static final int KW_LINE_HEIGHT = 34;
	/**
	 * Highest slot, so any holder passed to applyProperties needs at least 36 entries.
	 */
	private static final int KW_UC_BORDER_STYLE = 35;

	// converted results
	private static final int NK_TEXT_ALIGN_LEFT = 0;
	private static final int NK_TEXT_ALIGN_RIGHT = 1;
	private static final int NK_TEXT_ALIGN_CENTER = 2;
	private static final int NK_TEXT_DECORATION_LINE_THROUGH = 3;
	private static final int NK_VALIGN_TOP = 1;
	private static final int NK_VALIGN_MIDDLE = 2;
	private static final int NK_VALIGN_BOTTOM = 3;
	private static final int NK_POSITION_REPEAT_X = 1;
	private static final int NK_POSITION_REPEAT_Y = 2;
	private static final int NK_POSITION_NO_REPEAT = 3;
	/**
	 * Position codes are negative so they stay apart from the pixel counts that
	 * toBackgroundPosition returns for px dimensions through the same int.
	 */
	private static final int NK_POSITION_LEFT = -9;
	private static final int NK_POSITION_CENTER = -10;
	private static final int NK_POSITION_RIGHT = -11;
	private static final int NK_BORDER_NONE = 0;
	private static final int NK_BORDER_SOLID = 1;
	private static final int NK_BORDER_DOTTED = 2;
	private static final int NK_BORDER_COMPACT = 1;
	/**
	 * Codes returned by parseFontSize, which gives -1 when no size is recognized, so FONT_SIZE_MED
	 * being 0 still counts as a match.
	 */
	private static final int FONT_SIZE_SMALL = 8;
	private static final int FONT_SIZE_MED = 0;
	private static final int FONT_SIZE_LARGE = 16;
	/**
	 * Packed 0xRRGGBB values, the same layout parseColor builds from hex notation.
	 */
	private static final int COLOR_MAROON = 0x800000;
	private static final int COLOR_RED = 0xFF0000;
	private static final int COLOR_ORANGE = 0xFFA500;
	private static final int COLOR_YELLOW = 0xFFFF00;
	private static final int COLOR_OLIVE = 0x808000;
	private static final int COLOR_PURPLE = 0x800080;
	private static final int COLOR_FUCHSIA = 0xFF00FF;
	private static final int COLOR_WHITE = 0xFFFFFF;
	private static final int COLOR_LIME = 0x00FF00;
	private static final int COLOR_GREEN = 0x008000;
	private static final int COLOR_NAVY = 0x000080;
	private static final int COLOR_BLUE = 0x0000FF;
	private static final int COLOR_AQUA = 0x00FFFF;
	private static final int COLOR_TEAL = 0x008080;
	private static final int COLOR_BLACK = 0x000000;
	private static final int COLOR_SILVER = 0xC0C0C0;
	private static final int COLOR_GRAY = 0x808080;

	static {
		String[] standardColors = { "maroon", "red", "orange", "yellow", "olive", "purple", "fuchsia", "white", "lime",
				"green", "navy", "blue", "aqua", "teal", "black", "silver", "gray" };
		int[] standardColorValues = { 8388608, 16711680, 16753920, 16776960, 8421376, 8388616, 16711935, 16777215,
				65280, 32768, 128, 255, 65535, 32896, 0, 12632256, 8421504 };
	}

	// bit masks over ASCII: one bit per character, 32 characters per word
	private int[] mask_nameStartChar = { 0, 0, 0x87fffffe, 0x7fffffe };
	private int[] mask_nameChar = { 0, 0x3ff2000, 0x87fffffe, 0x7fffffe };
	private int[] mask_hexDigit = { 0, 0x3ff0000, 0x7e, 0x7e };
	/**
	 * Checked by readString for characters inside a string of either quote kind; characters from
	 * 0x80 up skip the mask.
	 */
	private int[] mask_stringCharDouble = { 0x200, 0xffffff7b, 0xffffffff, 0x7fffffff };
	private int[] mask_urlChar = { 0, 0xfffffc7a, 0xffffffff, 0x7fffffff };
	/**
	 * Reader over the text given to setInput; lexToken reads it only through readChar.
	 */
	private Reader rdr;
	/**
	 * Lookahead character: the last one read, already stored at buff[buffLen - 1] unless it is
	 * EOF.
	 */
	private int current;
	/**
	 * Holds the characters of the token being scanned plus the lookahead; compactBuffer cuts it
	 * back before each token, so it grows only for long tokens.
	 */
	private char[] buff = new char[128];
	private int buffLen;
	/**
	 * Type found by the last lexToken. If scanning throws, lexToken returns whatever value this
	 * field holds at that point.
	 */
	private int lexType;
	/**
	 * Token text is buff[lexTokenStart, lexTokenEnd); lexTokenWhiteOff counts characters after the
	 * text, such as blanks and ')' in url(), that lexTokenEnd must leave out.
	 */
	private int lexTokenStart;
	private int lexTokenEnd;
	private int lexTokenWhiteOff;
	/**
	 * Current token of the parser, set by nextToken, advanceToken and the first lexToken call in
	 * parseStyleSheet.
	 */
	private int token;
	/**
	 * Table filled by registerRules; parseStyleSheet needs it set through setResultTable, since
	 * registerRules reads it whenever a rule has declarations.
	 */
	private Hashtable output = null;

	private static boolean isSpace(char ch) {
		// tab, line feed, form feed, carriage return and space
		return (ch <= ' ' && (0x100003600L >> ch & 1L) != 0L);
	}
	/**
	 * Any char from 0x80 up counts as a name start, so non-ASCII letters begin identifiers; below
	 * that, c >> 5 picks one of the four mask words and c & 0x1f picks the bit.
	 */
	private boolean isNameStart(char c) {
		return c >= 0x80 || (mask_nameStartChar[c >> 5] & (1 << (c & 0x1f))) != 0;
	}
	private boolean isNameChar(char c) {
		return c >= 0x80 || (mask_nameChar[c >> 5] & (1 << (c & 0x1f))) != 0;
	}
	/**
	 * Unlike the name tests, characters from 0x80 up are never hex digits.
	 */
	private boolean isHexDigit(char c) {
		return c < 0x80 && (mask_hexDigit[c >> 5] & (1 << (c & 0x1f))) != 0;
	}
	private boolean isUrlChar(char c) {
		return c >= 0x80 || (mask_urlChar[c >> 5] & (1 << (c & 0x1f))) != 0;
	}
	/**
	 * String.getBytes and InputStreamReader both use the platform default charset here. The first
	 * readChar primes current and buff before any token is read.
	 */
	private void setInput(String text) {
		this.rdr = new InputStreamReader(new ByteArrayInputStream(text.getBytes()));
		current = readChar();
	}
	/**
	 * Keeps only the lookahead character, moved to buff[0], so the next token starts at index 0.
	 * Example: "color:" with ':' as lookahead becomes ":" with buffLen 1. An empty buffer stays
	 * empty.
	 */
	private void compactBuffer() {
		if (buffLen <= 0) {
			buffLen = 0;
			return;
		}
		buff[0] = buff[buffLen - 1];
		buffLen = 1;
	}
	/**
	 * Slice of buff set by lexToken; valid only until the next compactBuffer overwrites the start
	 * of the buffer.
	 */
	private String tokenText() {
		return new String(buff, lexTokenStart, lexTokenEnd - lexTokenStart);
	}
	/**
	 * Scans one token starting at current and returns its type. Each case reads past its token, so
	 * on success current is left on the first character of the next token; the text bounds are
	 * worked out after the switch from how far reading went.
	 */
	private int lexToken() {
		this.lexTokenWhiteOff = 0;
		// The lookahead character sits at buffLen - 1, so the token starts there; cases that drop
		// a prefix such as '#' or a quote move the start forward.
		this.lexTokenStart = buffLen - 1;

		loop: try {
			switch (current) {
			case EOF:
				lexType = TK_EOF;
				break loop;
			case '\t':
			case '\n':
			case '\f':
			case '\r':
			case ' ':
				skipBlanks();
				lexType = TK_SPACE;
				break loop;
			// Hash token: the text excludes the '#', so "#fff" yields fff, and parseValue adds the
			// '#' back.
			case '#':
				readChar();
				if (isNameChar((char) current)) {
					this.lexTokenStart = buffLen - 1;
					skipIdentifier();
					lexType = TK_HASH_HEX;
					break loop;
				}
				// fall through
			case '@':
				// At-keyword: the text excludes the '@'; parseStyleSheet skips these rules whole.
				readChar();
				if (isNameStart((char) current)) {
					this.lexTokenStart = buffLen - 1;
					skipIdentifier();
					lexType = TK_AT_KEYWORD;
					break loop;
				}
				// fall through
			case '!':
				// skipBlanks steps past '!' and any blanks after it; then only the lowercase word
				// important is matched, letter by letter.
				skipBlanks();
				if (current == 'i' && readChar() == 'm' && readChar() == 'p' && readChar() == 'o' && readChar() == 'r'
								&& readChar() == 't' && readChar() == 'a' && readChar() == 'n' && readChar() == 't') {
					readChar();
					lexType = TK_IMPORTANT;
					break loop;
				}
				// continues with the number scan below
				break;
			// readString moves the start past the opening quote; the closing quote is trimmed by
			// the tail count below.
			case '"':
				lexType = readString(false);
				break loop;
			case '\'':
				lexType = readString(true);
				break loop;
			case '(':
				readChar();
				lexType = TK_LEFTPAREN;
				break loop;
			case ')':
				readChar();
				lexType = TK_RIGHTPAREN;
				break loop;
			case '*':
				readChar();
				lexType = TK_STAR;
				break loop;
			case '+':
				readChar();
				lexType = TK_PLUS;
				break loop;
			case ',':
				readChar();
				lexType = TK_COMMA;
				break loop;
			// "<!--" must be complete up to the first '-'; a missing '!' or '-' throws, and the
			// catch below swallows it.
			case '<':
				readChar();
				requireChar('!');
				readChar();
				requireChar('-');
				readChar();
				if (current == '-') {
					readChar();
					lexType = TK_CDO;
					break loop;
				}
				// fall through
			case '-':
				// A lone '-' is a minus token and '-' before a name starts an identifier or function,
				// such as "-webkit-border-radius". "--" must be followed by '>' to form "-->".
				readChar();
				if (current != '-') {
					lexType = TK_MINUS;
					if (current != EOF && isNameStart((char) current)) {
						skipIdentifier();
						lexType = current == '(' ? TK_FUNCTION : TK_IDENT;
						if (current == '(')
							readChar();
					}
					break loop;
				}
				readChar();
				requireChar('>');
				readChar();
				lexType = TK_CDC;
				break loop;
			// '.' followed by a digit starts a number such as ".5", whose text keeps the dot;
			// otherwise it is the class-selector dot.
			case '.':
				switch (readChar()) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					lexType = readDigits();
					break;
				default:
					lexType = TK_DOT;
				}
				break loop;
			// A '/' not followed by '*' is a slash token, which parseValueList treats as a value
			// separator.
			case '/':
				if (readChar() != '*') {
					lexType = TK_SLASH;
					break loop;
				}
				readChar();
				this.lexTokenStart = buffLen - 1;
				while (true) {
					if (current != EOF && current != '*') {
						readChar();
						continue;
					}
					while (true) {
						readChar();
						if ((current == EOF || current != '*'))
							break;
					}
					if (current == EOF || current == '/')
						break;
				}
				readChar();
				lexType = TK_COMMENT;
				break loop;
			// Digits leave the switch with the start on the first digit and go to the number scan
			// below.
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			case ':':
				readChar();
				lexType = TK_COLON;
				break loop;
			case ';':
				readChar();
				lexType = TK_SEMICOLON;
				break loop;
			case '=':
				readChar();
				lexType = TK_EQUALS;
				break loop;
			case '>':
				readChar();
				lexType = TK_GREATER;
				break loop;
			// "url(" is matched case-insensitively one letter at a time; any other start falls
			// through to the plain name scan after the nested switches, keeping 'u' in the text.
			case 'u':
			case 'U':
				readChar();
				switch (current) {
				case 'r':
				case 'R':
					readChar();
					switch (current) {
					case 'l':
					case 'L':
						readChar();
						switch (current) {
						case '(':
							// skipBlanks first steps past '(' and then over blanks, leaving
							// current on the quote or the first URL character.
							skipBlanks();
							switch (current) {
							case '\'':
							case '"':
								if (current == '"')
									readString(false);
								else
									readString(true);
								// Two characters, the closing quote and ')', follow the text and
								// are left out; blanks before ')' are added by skipWhitespace.
								// Example url("a.png") gives a.png.
								this.lexTokenWhiteOff += 2;
								skipWhitespace();
								expectCloseParen();
								readChar();
								lexType = TK_URL;
								break;
							case ')':
								throw new IllegalStateException("character");
							default:
								if (!isUrlChar((char) current))
									throw new IllegalStateException("character");
								// Unquoted form: the text starts at the first URL character, and
								// the increment below accounts for ')'.
								this.lexTokenStart = (buffLen - 1);
								skipUrlChars();
								++this.lexTokenWhiteOff;
								skipWhitespace();
								expectCloseParen();
								readChar();
								lexType = TK_URL;
								break;
							}
							break loop;
						}
					}
				}
				// Plain name starting with 'u'; a '(' right after it makes a function token whose
				// '(' is cut off by the tail count.
				skipNameChars();
				if (current == '(') {
					readChar();
					lexType = TK_FUNCTION;
					break loop;
				}
				lexType = TK_IDENT;
				break loop;
			case '[':
				readChar();
				lexType = TK_LEFTSQUARE;
				break loop;
			case ']':
				readChar();
				lexType = TK_RIGHTSQUARE;
				break loop;
			case '{':
				readChar();
				lexType = TK_OPENSCOPE;
				break loop;
			case '|':
				readChar();
				requireChar('=');
				readChar();
				lexType = TK_EQMATCH;
				break loop;
			case '}':
				readChar();
				lexType = TK_CLOSESCOPE;
				break loop;
			case '~':
				readChar();
				requireChar('=');
				readChar();
				lexType = TK_MATCH;
				break loop;
			default:
				// Names may begin with backslash escapes; each skipEscape consumes one escape, and
				// the loop repeats while another backslash follows.
				if (current == '\\') {
					do {
						readChar();
						skipEscape();
					} while (current == '\\');
				} else if (!isNameStart((char) current)) {
					readChar();
					throw new IllegalStateException("identifier.character");
				}
				while (current != EOF && isNameChar((char) current)) {
					readChar();
					if (current == '\\') {
						do {
							readChar();
							skipEscape();
						} while (current == '\\');
					}
				}
				// A name directly followed by '(' is a function token such as rgb; the '(' is
				// consumed and cut from the text.
				if (current == '(') {
					readChar();
					lexType = TK_FUNCTION;
					break loop;
				}
				lexType = TK_IDENT;
				break loop;
			}

			// number: integer part, optional fraction, optional unit
			while (true) {
				// Each turn reads the next character; digits continue, so the scan stops on the
				// first non-digit.
				switch (readChar()) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					continue;
				// A '.' counts as a fraction only when a digit follows it; the number then goes
				// through readDigits and readUnit(false).
				case '.':
					int next = readChar();
					if ('0' <= next && next <= '9') {
						lexType = readDigits();
						break;
					}
					// fall through
				default:
					// readUnit decides between INT, DIMENSION and PERCENTAGE from the character
					// after the digits.
					lexType = readUnit(true);
					break;
				}
				break;
			}
		} catch (IllegalStateException | IOException e) {
		}
		// The token end is buffLen, less the lookahead, less any closing characters the type
		// carries, less lexTokenWhiteOff. The same arithmetic runs after a swallowed scan error,
		// taking the bounds from wherever reading stopped.
		int shiftPos = buffLen;
		// At EOF the last read character is not stored, so there is no lookahead in the buffer to
		// drop.
		int tailLength = current == EOF ? 0 : 1;
		switch (lexType) {
		case TK_COMMENT:
			tailLength += 2;
			break;
		// One closing character each: the quote of a string, the '%' of a percentage, the '(' of a
		// function.
		case TK_STRING:
		case TK_PERCENTAGE:
		case TK_FUNCTION:
			++tailLength;
			break;
		}
		// Example "50%;": the start is 0, buff holds "50%;" with ';' as lookahead, buffLen is 4
		// and the tail is 2, so the end is 2 and the text is 50.
		lexTokenEnd = shiftPos - (tailLength + lexTokenWhiteOff);
		return lexType;
	}
	/**
	 * Throws when current is not ch; lexToken catches the exception.
	 */
	private void requireChar(int ch) {
		if (current != ch)
			throw new IllegalStateException("require char:" + ch);
	}
	/**
	 * Requires a url() body to end at ')', with separate messages for end of input and for any
	 * other character.
	 */
	private void expectCloseParen() {
		if (current == EOF)
			throw new IllegalStateException("eof");
		if (current != ')')
			throw new IllegalStateException("character");
	}
	/**
	 * Counts each skipped blank into lexTokenWhiteOff, so blanks between a url body and ')' are
	 * cut from the text.
	 */
	private void skipWhitespace() {
		while (current != EOF && isSpace((char) current)) {
			lexTokenWhiteOff++;
			readChar();
		}
	}
	private void skipNameChars() {
		while (current != EOF && isNameChar((char) current))
			readChar();
	}
	/**
	 * Do-while: the current character, already checked by the caller, is consumed first, then URL
	 * characters up to the first other one.
	 */
	private void skipUrlChars() {
		do {
			readChar();
		} while (current != EOF && isUrlChar((char) current));
	}
	/**
	 * Do-while, so current is consumed even when it is not blank: for a blank it skips the rest of
	 * the run, and after '!' or '(' it first steps past that character.
	 */
	private void skipBlanks() {
		do {
			readChar();
		} while (current != EOF && isSpace((char) current));
	}
	/**
	 * Consumes current, which the caller has already accepted, then name characters, passing over
	 * each backslash escape through skipEscape.
	 */
	private void skipIdentifier() {
		do {
			readChar();
			if (current == '\\') {
				do {
					readChar();
					skipEscape();
				} while (current == '\\');
			}
		} while (!(current == EOF || !isNameChar((char) current)));
	}

	/**
	 * Reads a string body up to the closing quote.
	 *
	 * @param singleQuoted
	 *            <code>true</code> if the string ends with a single quote,
	 *            <code>false</code> if it ends with a double quote
	 */
	private int readString(boolean singleQuoted) throws IOException {
		// The opening quote is at buffLen - 1, so the text starts right after it.
		lexTokenStart = buffLen;
		boolean escaped = false;
		while (true) {
			// An escaped newline or form feed continues the string. Any other escape goes through
			// skipEscape, which leaves the character after it unread in current, so that one is
			// taken next. The opposite quote kind is kept as plain text.
			int ch = escaped ? current : readChar();
			escaped = false;
			switch (ch) {
			case EOF:
				// Unterminated string; lexToken catches this IOException like the other scan
				// errors.
				throw new IOException("eof");
			case '\\':
				// The backslash stays in buff: escapes are stepped over, not decoded, so the token
				// text holds them as written.
				switch (readChar()) {
				case '\n':
				case '\f':
					break;
				default:
					skipEscape();
					escaped = true;
				}
				break;
			case '"':
				if (!singleQuoted) {
					readChar();
					return TK_STRING;
				}
				break;
			case '\'':
				if (singleQuoted) {
					readChar();
					return TK_STRING;
				}
				break;
			default:
				{
					char c = (char) current;
					// ch equals current here. Characters from 0x80 up pass; others must be set in
					// mask_stringCharDouble, which is used for both quote kinds.
					boolean ok = c >= 0x80 || (mask_stringCharDouble[c >> 5] & (1 << (c & 0x1f))) != 0;
					if (!ok)
						throw new IOException("character");
				}
			}
		}
	}

	/**
	 * Called with current on the first fraction digit, already in buff; reads further digits, then
	 * hands the first non-digit to readUnit.
	 */
	private int readDigits() {
		while (true) {
			switch (readChar()) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;

			default:
				return readUnit(false);
			}
		}
	}
	/**
	 * A '%' gives a percentage and a following name gives a dimension. Otherwise the result is
	 * TK_INT when isInteger is true, or TK_REAL for numbers with a fraction.
	 */
	private int readUnit(boolean isInteger) {
		switch (current) {
		case '%':
			readChar();
			return TK_PERCENTAGE;
		default:
			// The unit stays in the token text, so 12px is one DIMENSION token with text 12px.
			if (current != EOF && isNameStart((char) current)) {
				do {
					readChar();
				} while (current != EOF && isNameChar((char) current));
				return TK_DIMENSION;
			}
			if (isInteger) {
				return TK_INT;
			}
			return TK_REAL;
		}
	}

	/**
	 * Called with current on the first character after the backslash. Hex escapes read up to five
	 * more hex digits, and when a non-hex character ends the run, one blank is consumed as its
	 * terminator; example "\41 b" leaves current on b.
	 */
	private void skipEscape() {
		if (isHexDigit((char) current)) {
			for (int i = 0; i < 5; i++) {
				readChar();
				if (!isHexDigit((char) current)) {
					if (isSpace((char) current))
						readChar();
					return;
				}
			}
		}
		// A non-hex escape consumes one printable ASCII or non-ASCII character, so "\;" keeps the
		// ';' inside the token; control characters are left in current.
		if ((current >= 0x20 && current <= 0x7e) || current >= 0x80) {
			readChar();
			return;
		}

	}

	/**
	 * Reads one character into current and appends it to buff; at EOF nothing is appended. Reader
	 * failures are rethrown unchecked through sneakyRethrow.
	 */
	private int readChar() {
		try {
			current = this.rdr.read();
			if (current == EOF)
				return current;
			else if (buffLen == buff.length) {
				// Grows by half plus one: 128 becomes 193, then 290.
				char newbuff[] = new char[1 + buffLen + buffLen / 2];
				System.arraycopy(this.buff, 0, newbuff, 0, buffLen);
				this.buff = newbuff;
			}
			return buff[buffLen++] = (char) current;
		} catch (Throwable throwable) {
			throw sneakyRethrow(throwable);
		}
	}

	/**
	 * Builds a left-leaning tree: each combinator makes a node whose left child is everything
	 * parsed so far. Example "ul > li a": child(ul, li), then descendant(child(ul, li), a).
	 */
	private Selector parseSelector() {
		Selector sel = parseSimpleSelector();
		LOOP: while (true) {
			switch (token) {
			// parseSimpleSelector leaves token on the next non-blank token, so '+' and '>' are
			// seen whether or not blanks surround them.
			case TK_PLUS: {
				advanceToken();
				Selector rt = parseSimpleSelector();
				sel = new Selector(sel, rt, NK_SELECTOR_ADJACENT);
				break;
			}
			case TK_GREATER: {
				advanceToken();
				Selector rt = parseSimpleSelector();
				sel = new Selector(sel, rt, NK_SELECTOR_CHILD);
				break;
			}
			case TK_HASH_HEX:
			case TK_LEFTSQUARE:
			case TK_COLON:
			case TK_DOT:
			case TK_IDENT:
			// A token that can start another compound selector after blanks means a descendant
			// combinator; the blanks themselves were skipped by peekSignificant.
			case TK_STAR: {
				Selector rt = parseSimpleSelector();
				sel = new Selector(sel, rt, NK_SELECTOR_CONTAINS_ANCESTOR);
				break;
			}
			default: {
				break LOOP;
			}
			}
		}

		return sel;
	}

	/**
	 * Returns a leaf whose name joins the tag with its suffix: "div" gives div, "div.note" a CLASS
	 * leaf div.note, "#main" an ID leaf main, "a:hover" a PSEUDO leaf a:hover. Tag names are
	 * lowercased, suffix names are not.
	 */
	private Selector parseSimpleSelector() {
		Selector sel = null;
		String text = null;
		switch (token) {
		case TK_STAR: // *
			text = tokenText();
			if ("*".equals(text)) {
				sel = new Selector(text, NK_SELECTOR_IDENT);
			}
			nextToken();
			break;
		case TK_IDENT: // name
			text = tokenText();
			if (Util.isNotEmpty(text))
				text = text.toLowerCase();
			sel = new Selector(text, NK_SELECTOR_IDENT);
			nextToken();
			break;

		default:
			// Compound selectors starting with '.', '#', '[' or ':' get an unnamed leaf; text
			// stays null, so class and id leaves carry only their own name.
			sel = new Selector("", NK_SELECTOR_IDENT);
			break;
		}
		LOOP: while (true) {
			switch (token) {
			case TK_DOT: { // .
				String className;
				// nextToken, not advanceToken, is used here, so "div. note" with a blank after the
				// dot throws.
				if (nextToken() != TK_IDENT) {
					throw new IllegalStateException("identifier");
				}
				className = tokenText();
				sel = new Selector(text == null ? className : text + "." + className, NK_SELECTOR_CLASS);
				nextToken();
				break;
			}
			case TK_HASH_HEX: { // id
				String id = tokenText();
				sel = new Selector(text == null ? id : text + "#" + id, NK_SELECTOR_ID);
				nextToken();
				break;
			}
			case TK_LEFTSQUARE: {
				// attr
				String attr = null;
				String value = null;
				// Attribute "[href=x]": the name token, then the operator token, which is skipped
				// unchecked, then the value; the leaf name is href:x. "[lang|=en]" likewise gives
				// lang:en.
				if (advanceToken() != TK_IDENT) {
					throw new IllegalStateException("identifier");
				}
				attr = tokenText();
				advanceToken();
				advanceToken();
				value = tokenText();
				sel = new Selector(attr + ":" + value, NK_SELECTOR_ATTR);
				advanceToken();
				if (token != TK_RIGHTSQUARE) {
					throw new IllegalStateException("right.bracket");
				}
				nextToken();
				break;
			}
			case TK_COLON: {
				advanceToken();
				String pseudo = tokenText();
				sel = new Selector(text + ":" + pseudo, NK_SELECTOR_PSEUDO);
				nextToken();
				break;
			}
			default:
				// Moves token past blanks, so parseSelector sees the next combinator, comma or '{'
				// directly.
				peekSignificant();
				break LOOP;
			}
		}

		return sel;
	}

	/**
	 * Reads "name: value" pairs into decls. allowBlock true means a rule body that must end with
	 * '}'; false means inline text that must end at EOF. A later declaration of the same name
	 * replaces the earlier one in decls.
	 */
	private void parseDeclarations(boolean allowBlock, Hashtable decls) {
		DONE: while (true) {
			switch (token) {
			// Inside a block, '}' ends the loop and is consumed; in inline text it is an error.
			case TK_CLOSESCOPE: {
				if (allowBlock) {
					advanceToken();
					break DONE;
				} else {
					throw new IllegalStateException("eof.expected");
				}
			}
			case TK_EOF: {
				if (allowBlock) {
					throw new IllegalStateException("eof");
				} else {
					break DONE;
				}
			}

			// Stray semicolons, including empty declarations such as ";;", are skipped.
			case TK_SEMICOLON: {
				advanceToken();
				break;
			}
			case TK_IDENT: // name
				// Property names are lowercased; values keep their case.
				String name = tokenText();
				if (Util.isNotEmpty(name))
					name = name.toLowerCase();
				if (advanceToken() != TK_COLON) {
					throw new IllegalStateException("colon");
				}
				advanceToken();
				Vector values = parseValueList(false);
				if (!(values == null || values.size() <= 0)) {
					// !important is consumed and dropped; the declaration is stored like any
					// other.
					if (token == TK_IMPORTANT) {
						advanceToken();
					}
					putValues(name, values, decls);
				}
				break;
			default:
				throw new IllegalStateException("identifier");
			}
		}
	}

	/**
	 * Collects the space-, comma- or slash-separated values of one declaration or function call.
	 * Separators are not recorded, so "1px 2px" and "1px, 2px" give the same list, and a separator
	 * right before the end throws.
	 */
	private Vector parseValueList(boolean inFunction) {
		Vector values = new Vector();
		values.addElement(parseValue());
		while (true) {
			boolean separator = false;
			switch (token) {
			case TK_COMMA:
				separator = true;
				advanceToken();
				break;
			case TK_SLASH:
				separator = true;
				advanceToken();
			}
			// In a function call the list ends at ')', which is left as the current token for
			// parseRgbFunction to check.
			if (inFunction) {
				if (token == TK_RIGHTPAREN) {
					if (separator) {
						throw new IllegalStateException("token");
					}
					return values;
				}
				values.addElement(parseValue());
				continue;
			}
			// Outside functions the list ends before !important, ';', '}' or EOF, none of which is
			// consumed.
			switch (token) {
			case TK_IMPORTANT:
			case TK_EOF:
			case TK_CLOSESCOPE:
			case TK_SEMICOLON:
				if (separator) {
					throw new IllegalStateException("token");
				}
				return values;
			default:
				values.addElement(parseValue());
			}
		}
	}

	/**
	 * Turns the current token into one CssValue and moves past it. A leading '+' or '-' is only
	 * accepted before integers, dimensions, percentages, reals and functions.
	 */
	private CssValue parseValue() {
		boolean plus = true;
		boolean sign = false;

		switch (token) {
		case TK_MINUS:
			plus = false;
			// fall through
		case TK_PLUS:
			// nextToken does not skip blanks, so the sign must touch the number: "- 5" reaches the
			// default branch and throws.
			nextToken();
			sign = true;
			break;
		}
		String text;
		switch (token) {
		case TK_INT:
			text = tokenText();
			// Integers take the '-' into their text; example "-3" gives text -3.
			if (!plus)
				text = "-" + text;
			advanceToken();
			return new CssValue(NK_INTEGER, text);
		case TK_DIMENSION:
			text = tokenText();
			advanceToken();
			return new CssValue(NK_DIMENSION, text);
		case TK_PERCENTAGE:
		case TK_REAL:
			// Percentages and reals keep their token number as the value type, 42 matching
			// NK_PERCENT. The text is rebuilt through parseSignedInt, so "50%" gives 50 and "-50%"
			// gives -50.
			return new CssValue((short) token, String.valueOf(parseSignedInt(plus)));
		case TK_FUNCTION: // rgb(
			return parseRgbFunction();

		default:
			if (sign)
				throw new IllegalStateException("token");
			switch (token) {
			case TK_STRING:
				text = tokenText();
				advanceToken();
				return new CssValue(NK_STRING, text);
			case TK_IDENT:
				text = tokenText();
				advanceToken();
				return new CssValue(NK_IDENT, text);
			case TK_HASH_HEX:
				// The hash token text lacks the '#', so it is added back; "#fff" gives #fff.
				text = "#" + tokenText();
				advanceToken();
				return new CssValue(NK_HEX_COLOR, text);
			case TK_URL:
				text = tokenText();
				advanceToken();
				return new CssValue(NK_URI, text);
			default:
				throw new IllegalStateException("token");
			}
		}
	}

	/**
	 * Parses a function call whose name token is current. rgb with exactly three arguments becomes
	 * a hex color; any other call keeps only its name as an NK_FUNCTION value, and its arguments
	 * are dropped.
	 */
	private CssValue parseRgbFunction() {

		String text = tokenText();
		advanceToken();
		Vector list = parseValueList(true);

		if (token != TK_RIGHTPAREN) {
			throw new IllegalStateException("token");
		}
		advanceToken();
		if (!text.toLowerCase().equals("rgb") || list.size() != 3) {
			return new CssValue(NK_FUNCTION, text);
		}
		// Packs the three integer texts as (r << 16) + (g << 8) + b. Example rgb(255, 0, 10):
		// 16711680 + 0 + 10 gives hex ff000a and the value #ff000a.
		String hex = Integer.toHexString((Integer.parseInt(((CssValue) list.elementAt(0)).text) << 16)
						+ (Integer.parseInt(((CssValue) list.elementAt(1)).text) << 8)
						+ Integer.parseInt(((CssValue) list.elementAt(2)).text));
		StringBuffer sb = new StringBuffer();
		sb.append('#');
		// toHexString drops leading zeros, so they are added back: rgb(0, 0, 255) gives ff, padded
		// to #0000ff.
		if (hex.length() < 6) {
			int len = 6 - hex.length();
			for (int j = 0; j < len; j++) {
				sb.append('0');
			}
		}
		sb.append(hex);
		return new CssValue(NK_HEX_COLOR, sb.toString());
	}

	/**
	 * "12px" gives 12; any other unit or unparseable number gives 0.
	 */
	private static int parsePixels(String value) {
		int pixels = 0;
		if (value.endsWith("px")) {
			try {
				pixels = Integer.parseInt(value.substring(0, value.length() - 2));
			} catch (NumberFormatException e) {
			}
		}
		return pixels;
	}

	/**
	 * Returns a packed 0xRRGGBB value or -1. After lowercasing, a leading '#' must be followed
	 * only by hex digits, three or six of them; otherwise the text must be one of the named colors
	 * below.
	 */
	public static int parseColor(String value) {
		value = value.toLowerCase();

		if (value.startsWith("#")) {
			value = value.substring(1, value.length());
			boolean isHex = false;
			if (!Util.isEmpty(value)) {
				isHex = true;
				LOOP: for (int i = 0, len = value.length(); i < len; i++) {
					char ch = value.charAt(i);
					if (ch < '0' || ch > '9') {
						if (ch < 'a' || ch > 'f') {
							isHex = false;
							break LOOP;
						}
					}
				}
			}
			if (isHex) {
				switch (value.length()) {
				case 6: {

					// Six digits, two per channel: #1a2b3c gives 0x1a2b3c.
					int r = hexValue(value.charAt(0)) << 4 | hexValue(value.charAt(1));
					int g = hexValue(value.charAt(2)) << 4 | hexValue(value.charAt(3));
					int b = hexValue(value.charAt(4)) << 4 | hexValue(value.charAt(5));
					return r << 16 | g << 8 | b;
				}
				case 3: {

					// Three digits, each repeated: #abc gives 0xaabbcc.
					int r = hexValue(value.charAt(0));
					int g = hexValue(value.charAt(1));
					int b = hexValue(value.charAt(2));
					return (r | r << 4) << 16 | (g | g << 4) << 8 | (b | b << 4);
				}
				}
			}
		} else {
			if ("maroon".equals(value)) {
				return COLOR_MAROON;
			}
			if ("red".equals(value)) {
				return COLOR_RED;
			}
			if ("orange".equals(value)) {
				return COLOR_ORANGE;
			}
			if ("yellow".equals(value)) {
				return COLOR_YELLOW;
			}
			if ("olive".equals(value)) {
				return COLOR_OLIVE;
			}
			if ("purple".equals(value)) {
				return COLOR_PURPLE;
			}
			if ("fuchsia".equals(value)) {
				return COLOR_FUCHSIA;
			}
			if ("white".equals(value)) {
				return COLOR_WHITE;
			}
			if ("lime".equals(value)) {
				return COLOR_LIME;
			}
			if ("green".equals(value)) {
				return COLOR_GREEN;
			}
			if ("navy".equals(value)) {
				return COLOR_NAVY;
			}
			if ("blue".equals(value)) {
				return COLOR_BLUE;
			}
			if ("aqua".equals(value)) {
				return COLOR_AQUA;
			}
			if ("teal".equals(value)) {
				return COLOR_TEAL;
			}
			if ("black".equals(value)) {
				return COLOR_BLACK;
			}
			if ("silver".equals(value)) {
				return COLOR_SILVER;
			}
			if ("gray".equals(value)) {
				return COLOR_GRAY;
			}
		}
		// Also reached for '#' forms of other lengths, such as #abcd.
		return -1;
	}
	/**
	 * Maps a font-size text to FONT_SIZE_SMALL, MED or LARGE, or -1. Keywords are found as
	 * substrings, so "x-small" and "smaller" count as small; px and pt sizes are bucketed by their
	 * number.
	 */
	private static int parseFontSize(String value) {
		if (value == null) {
			return -1;
		}

		int size = -1;
		if (value.indexOf("small") != -1) {
			size = FONT_SIZE_SMALL;
		} else if (value.indexOf("medium") != -1) {
			size = FONT_SIZE_MED;
		} else if (value.indexOf("large") != -1) {
			size = FONT_SIZE_LARGE;
		}
		if (size == -1) {
			if (value.endsWith("px") || value.endsWith("pt")) {
				String v = value.substring(0, value.length() - 2);
				int n = -1;
				try {
					n = Integer.parseInt(v);
				} catch (Exception e) {
				}
				// Example "18px": 18 lies in 16 to 20, giving FONT_SIZE_MED. Zero, negative and
				// unparseable numbers leave -1.
				if (n > 0 && n <= 15) {
					size = FONT_SIZE_SMALL;
				} else if (n > 15 && n <= 20) {
					size = FONT_SIZE_MED;
				} else if (n >= 21) {
					size = FONT_SIZE_LARGE;
				}
			}
		}
		return size;

	}
	/**
	 * Converts a hexadecimal digit to its value.
	 * 
	 * @return value
	 */
	private static int hexValue(char c) {
		// Upper-case letters are moved to lower case by adding 32. parseColor, the caller shown,
		// checks for hex digits first, since other letters give values above 15.
		int i = c;
		if (i >= 'A' && i <= 'Z')
			i += 32;
		if (i >= '0' && i <= '9') {
			return (i - '0');
		}
		return i - 'a' + 10;
	}
	// Skips whitespace tokens and returns the type of the first other token.
	private int peekSignificant() {
		// Starts from lexType, which equals token after nextToken; only blank tokens are skipped
		// here, because nextToken already dropped comments.
		int typ = lexType;
		LOOP: while (true) {
			switch (typ) {
			case TK_SPACE:
				typ = nextToken();
				break;
			default:
				break LOOP;
			}
		}
		return typ;
	}
	/**
	 * Skips blanks, comments and the "<!--" and "-->" markers between rules, returning the first
	 * token of the next rule.
	 */
	private int skipSeparators() {
		while (true) {

			switch (token) {
			case TK_SPACE:
			case TK_COMMENT:
			case TK_CDC:
			case TK_CDO:
				compactBuffer();
				nextToken();
				break;
			default:
				return token;
			}
		}
	}
	/**
	 * Reads the current token as an integer, applies the sign and moves on. Text that
	 * Integer.parseInt rejects, such as the real "1.5", gives 0.
	 */
	private int parseSignedInt(boolean plus) {
		int sign;
		if (plus) {
			sign = 1;
		} else {
			sign = -1;
		}
		String txt = tokenText();
		advanceToken();
		int number = 0;
		try {
			number = sign * Integer.parseInt(txt);
		} catch (NumberFormatException e) {
		}
		return number;
	}
	/**
	 * Moves to the next token, skipping comments but keeping blank tokens, which mark descendant
	 * selectors. An exception here makes skipBlock drop the rest of the statement.
	 */
	private int nextToken() {
		try {
			while (true) {
				compactBuffer();
				token = lexToken();
				if (token != TK_COMMENT) {
					break;
				}
			}
		} catch (Exception e) {
			e.getMessage();
			skipBlock();
		}
		return token;
	}

	/**
	 * Moves to the next token, skipping both blanks and comments; used wherever blanks carry no
	 * meaning. Exceptions are swallowed, and the last token is returned.
	 */
	private int advanceToken() {
		try {
			while (true) {
				compactBuffer();
				token = lexToken();
				switch (token) {
				case TK_COMMENT:
				case TK_SPACE:

					break;
				default:
					return token;
				}
			}
		} catch (Exception e) {
		}
		return token;
	}
	/**
	 * Skips tokens up to the end of the current statement or block.
	 */
	private void skipBlock() {
		// Drops tokens up to the end of the statement or block the caller is in, counting braces.
		// Example "@media x { a { } }" after the keyword: '{' raises depth to 2 and the inner '{'
		// to 3; the first '}' lowers it to 2 and the second to 1, which ends the skip past that
		// brace. A ';' ends it only at depth 1, as after "@import x".
		int depth = 1;
		LOOP: while (true) {
			switch (token) {
			case TK_EOF:
				break LOOP;
			// Falls through: after lowering depth, a '}' ends the skip under the same test as ';'.
			case TK_CLOSESCOPE:
				depth--;
			case TK_SEMICOLON:
				if (depth <= 1) {
					advanceToken();
					break LOOP;
				}
				break;
			case TK_OPENSCOPE:
				depth++;
			}
			advanceToken();
		}
	}
	/**
	 * Method used by client to parse style sheet.
	 */
	public final void parseStyleSheet(String css) {
		// Parses a whole style sheet into the table from setResultTable. Each rule's declarations
		// are registered under each of its selectors, even when parsing the rule failed part way.
		setInput(css);
		// The first token is read directly; later ones come through nextToken and advanceToken,
		// which compact the buffer first.
		token = lexToken();
		skipSeparators();

		LOOP: while (true) {
			switch (token) {
			case TK_EOF:
				break LOOP;

			case TK_AT_KEYWORD:
				// At-rules such as @media or @import are skipped whole, including any block they
				// carry.
				advanceToken();
				skipBlock();
				break;

			default:
				Vector selectors = new Vector();
				Hashtable rules = new Hashtable();
				try {
					selectors.addElement(parseSelector());
					// A comma-separated group of selectors shares one declaration table.
					while (token == TK_COMMA) {
						advanceToken();
						selectors.addElement(parseSelector());
					}
					// Without '{' the rest of the statement is dropped; the selectors still reach
					// registerRules, which ignores them because rules is empty.
					if (token != TK_OPENSCOPE) {
						skipBlock();
						if (token == TK_CLOSESCOPE)
							advanceToken();
					} else {
						advanceToken();
						parseDeclarations(true, rules);
					}
				} catch (Exception e) {
				} finally {
					// Runs after success or a swallowed error, so declarations read before the
					// error are kept. With no table set, registerRules throws from here as soon as
					// a rule has declarations.
					registerRules(selectors, rules);
				}
			} // switch(token)
			skipSeparators();
		} // LOOP:while(true)
	}

	/**
	 * Parses the declarations of a style attribute, such as "color: red; width: 10px", into a new
	 * table. Errors thrown by parseDeclarations, such as for a '}' in the text, reach the caller.
	 */
	public final Hashtable parseInlineStyle(String css) {
		setInput(css);
		Hashtable rules = new Hashtable();
		// advanceToken skips leading blanks and reads the first token; current was primed by
		// setInput.
		advanceToken();
		parseDeclarations(false, rules);
		return rules;
	}

	public final void setResultTable(Hashtable table) {
		this.output = table;
	}

	/**
	 * Writes a descendant chain as a key: leaf names joined by '-', with '#' or '.' added for ID
	 * and CLASS leaves. Example "ul li" gives ul-li, and ".nav a" gives .nav-a. Recursion walks
	 * down the left side, so each right child must be a leaf.
	 */
	private void appendSelector(Selector sel, StringBuffer appendTo) {
		if (sel.left.left != null) {
			appendSelector(sel.left, appendTo);
			appendTo.append('-');
		} else {
			if (sel.left.type == NK_SELECTOR_ID) {
				appendTo.append('#');
			} else if (sel.left.type == NK_SELECTOR_CLASS) {
				appendTo.append('.');
			}
			appendTo.append(sel.left.name);
			appendTo.append('-');
		}
		if (sel.right.type == NK_SELECTOR_ID) {
			appendTo.append('#');
		} else if (sel.right.type == NK_SELECTOR_CLASS) {
			appendTo.append('.');
		}
		appendTo.append(sel.right.name);
	}

	/**
	 * Stores rules under a key string for each selector, merging into any table already in output.
	 * Selectors of other shapes, such as child or adjacent ones, get no key and are dropped.
	 */
	private void registerRules(Vector selectors, Hashtable rules) {
		if (selectors == null || selectors.size() == 0 || rules == null || rules.size() == 0) {
			return;
		}
		for (int i = 0; i < selectors.size(); i++) {
			Selector sel = (Selector) selectors.elementAt(i);
			String name = null;
			if (sel.type == NK_SELECTOR_PSEUDO) {
				name = sel.name;
			} else if (sel.type == NK_SELECTOR_IDENT) {
				name = (sel.name);
			} else if (sel.type == NK_SELECTOR_ID) {
				// An ID leaf with a tag, such as div#main, already holds the '#', so only bare ids
				// get one.
				if (sel.name.indexOf('#') != -1) {
					name = sel.name;
				} else {
					name = "#" + sel.name;
				}
			} else if (sel.type == NK_SELECTOR_CLASS) {
				if (sel.name.indexOf('.') != -1) {
					name = sel.name;
				} else {
					name = "." + sel.name;
				}
			} else if (sel.type == NK_SELECTOR_CONTAINS_ANCESTOR && sel.left.left == null) {
				StringBuffer tmp = new StringBuffer();
				appendSelector(sel, tmp);
				name = tmp.toString();
			} else if (sel.type == NK_SELECTOR_CONTAINS_ANCESTOR && sel.left.left.left == null
							&& "a".equals(sel.right.name)) {
				// Three-leaf descendant chains are kept only when the last name is a: "div ul a"
				// gives div-ul-a.
				StringBuffer tmp = new StringBuffer();
				appendSelector(sel, tmp);
				name = tmp.toString();
			}
			if (name != null) {
				Enumeration e = rules.keys();
				Hashtable declarations;
				// Later rules for the same key overwrite earlier values property by property; the
				// CssValue objects from rules are stored themselves, not copies.
				if (output.containsKey(name)) {
					declarations = (Hashtable) output.get(name);
					for (; e.hasMoreElements();) {
						String key = (String) e.nextElement();
						declarations.put(key, rules.get(key));
					}

				} else {
					declarations = new Hashtable(5);
					for (; e.hasMoreElements();) {
						String key = (String) e.nextElement();
						declarations.put(key, rules.get(key));
					}

					output.put(name, declarations);
				}
			}
		}
	}
	/**
	 * One value is stored as is; several are linked through next in list order, and only the head
	 * is stored. Example "1px solid red" becomes 1px, then solid, then red.
	 */
	private static void putValues(String name, Vector list, Hashtable values) {
		if (list.size() == 1) {
			values.put(name, (CssValue) list.elementAt(0));
		} else {
			CssValue head = null;
			CssValue tail = null;
			for (int i = 0; i < list.size(); i++) {
				CssValue value = (CssValue) list.elementAt(i);
				if (head == null) {
					head = value;
				}
				if (tail == null) {
					tail = value;
				} else {
					tail.next = value;
					tail = value;
				}
			}

			if (head != null) {
				values.put(name, head);
			}
		}
	}

	/**
	 * Reads the "color" property stored under a selector key and turns it into an RGB int, or -1.
	 */
	private static int lookupColor(String name, Hashtable styles) {
		return colorFromValue(getProperty(name, "color", styles));
	}
	/**
	 * A single value is parsed by its text, whatever its type; in a chain the first ident or hex
	 * value that parseColor accepts wins, so "1px solid red" gives 0xFF0000.
	 */
	private static int colorFromValue(Object v) {
		if (v != null) {
			CssValue value = ((CssValue) v);
			if (value.next == null) {
				return parseColor(value.text);
			} else {
				for (; value != null; value = value.next) {
					switch (value.type) {
					case NK_IDENT:
					case NK_HEX_COLOR:
						int rgb = parseColor(value.text);
						if (rgb != -1) {
							return rgb;
						}
					}
				}
			}
		}
		return -1;
	}
	/**
	 * Gets a property of a selector.
	 * 
	 * @param selector
	 *            The selector key.
	 * @param name
	 *            The property name.
	 * @param styles
	 *            The style table.
	 * @return The property, or <code>null</code> if not found.
	 */
	private static CssValue getProperty(String selector, String name, Hashtable styles) {
		CssValue value = null;

		Hashtable props;
		if (styles != null && styles.containsKey(selector)) {
			props = (Hashtable) styles.get(selector);
			if (props != null && props.containsKey(name)) {
				value = (CssValue) props.get(name);
			}
		}
		return value;
	}

	/**
	 * Searches the id stack, then the class stack, then the tag stack. The first stack with any
	 * match decides the result. Null arguments or an empty style table give null.
	 */
	public static Vector findValues(String name, Stack idStack, Stack classStack, Stack tagStack, Hashtable styles) {
		if (name == null || styles == null || idStack == null || classStack == null || tagStack == null || styles.size() == 0) {
			return null;
		}
		Vector vals = collectValues(name, idStack, styles);
		if (vals != null) {
			return vals;
		}
		vals = collectValues(name, classStack, styles);
		if (vals != null) {
			return vals;
		}
		return collectValues(name, tagStack, styles);
	}
	/**
	 * Looks up key + "-" + name for each key of each String[] entry, from the bottom of the stack
	 * upward, matching the descendant keys built by appendSelector. Example: a stack holding
	 * {"ul"} and the name li looks up ul-li. Returns the property tables found, or null when none
	 * match.
	 */
	private static Vector collectValues(String name, Stack selectors, Hashtable styles) {
		Vector vals = null;
		for (Enumeration en = selectors.elements(); en.hasMoreElements();) {
			Object e = en.nextElement();
			if (e instanceof String[]) {
				String[] keys = (String[]) e;
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i] + "-" + name;
					if (styles.containsKey(key)) {
						if (vals == null) {
							vals = new Vector();
						}
						vals.addElement(styles.get(key));
					}
				}
			}
		}
		return vals;
	}

	/**
	 * Same result as lookupColor: -1 when the selector has no usable color.
	 */
	public static int getColor(String selectorTag, Hashtable styles) {

		int[] value = { -1 };

		int rgb = lookupColor(selectorTag, styles);
		if (rgb != -1) {
			value[0] = rgb;

		}
		return value[0];
	}

	/**
	 * A className holding a blank is split by Util.split, and each part is tried in order as a
	 * ".name" key; the first with a usable color wins. A null table gives -1.
	 */
	public static int getClassColor(String className, Hashtable styles) {
		String[] classes;
		int[] value = null;
		int rgb;
		if (Util.isNotEmpty(className) && styles != null) {
			if (className.indexOf(' ') == -1) {
				classes = new String[] { className };
			} else {
				classes = Util.split(className, " ");
			}
			rgb = -1;
			LOOP: for (int i = 0; i < classes.length; i++) {
				rgb = lookupColor("." + classes[i], styles);
				if (rgb != -1) {
					break LOOP;
				}
			}
			value = new int[] { rgb };
		}
		if (value == null) {
			return -1;
		}
		return value[0];
	}

	/**
	 * Copies the properties stored under selector into holder; an unknown selector leaves holder
	 * unchanged.
	 */
	public static void applyProperty(final String selector, final Hashtable styles, final Object[] holder) {
		if (Util.isNotEmpty(selector) && styles != null && holder != null && styles.containsKey(selector)) {
			applyProperties((Hashtable) styles.get(selector), holder);
		}
	}

	/**
	 * Fills holder slots from a property table. Shorthands are applied before their longhands, so
	 * "margin: 0; margin-top: 5px" leaves 5px in the top slot. Only properties present change a
	 * slot.
	 */
	public static void applyProperties(final Hashtable properties, final Object[] holder) {
		if (properties == null || properties.size() == 0 || holder == null) {
			return;
		}

		Hashtable props = properties;
		CssValue value;
		Object[] destRef = holder;
		if (!(properties == null || destRef == null || !props.containsKey("background"))) {
			value = (CssValue) props.get("background");
			// A single background value that is a color also clears the image slot, so
			// "background: red" removes an image set before.
			if (value.next == null) {
				if (applyBackground(value, destRef)) {
					destRef[KW_BACKGROUND_IMAGE] = null;
				}
			} else {
				// With several values, each is sorted into its slot by applyBackground; the image
				// slot is not cleared here.
				for (; value != null; value = value.next) {
					applyBackground(value, destRef);
				}
			}
		}
		// Longhands run after the shorthand and win over it.
		applyValue(props, destRef, "background-image", KW_BACKGROUND_IMAGE);

		applyValue(props, destRef, "background-color", KW_BACKGROUND_COLOR);

		applyValue(props, destRef, "background-repeat", KW_BACKGROUND_REPEAT);

		{
			if (props.containsKey("background-position")) {
				value = (CssValue) props.get("background-position");
				// The first value goes to slot 4 and every later one to slot 5, so with more than
				// two values the last wins there.
				for (int i = KW_BACKGROUND_POSITION; value != null; value = value.next) {
					destRef[i] = value;
					i = KW_BACKGROUND_POSITION + 1;
				}
			}
		}
		// Each border value goes to all four sides: style keywords to the style slots, other
		// idents and hex colors to the color slots, dimensions to the width slots. Integers such
		// as 0 are not placed.
		if (props.containsKey("border")) {
			LOOP: for (value = (CssValue) props.get("border"); value != null; value = value.next) {
				switch (value.type) {
				case NK_IDENT:
					if (!("none".equals(value.text) || "hidden".equals(value.text) || "dotted".equals(value.text)
									|| "dashed".equals(value.text) || "solid".equals(value.text)
									|| "double".equals(value.text) || "groove".equals(value.text)
									|| "ridge".equals(value.text) || "inset".equals(value.text)
									|| "outset".equals(value.text))) {
						destRef[KW_BORDER_LEFT_COLOR] = (value);
						destRef[KW_BORDER_BOTTOM_COLOR] = (value);
						destRef[KW_BORDER_RIGHT_COLOR] = (value);
						destRef[KW_BORDER_TOP_COLOR] = (value);
					} else {
						destRef[KW_BORDER_LEFT_STYLE] = value;
						destRef[KW_BORDER_BOTTOM_STYLE] = value;
						destRef[KW_BORDER_RIGHT_STYLE] = value;
						destRef[KW_BORDER_TOP_STYLE] = value;
					}
					continue LOOP;
				case NK_DIMENSION:
					destRef[KW_BORDER_LEFT_WIDTH] = value;
					destRef[KW_BORDER_BOTTOM_WIDTH] = value;
					destRef[KW_BORDER_RIGHT_WIDTH] = value;
					destRef[KW_BORDER_TOP_WIDTH] = value;
					continue LOOP;
				case NK_HEX_COLOR:
					destRef[KW_BORDER_LEFT_COLOR] = (value);
					destRef[KW_BORDER_BOTTOM_COLOR] = value;
					destRef[KW_BORDER_RIGHT_COLOR] = (value);
					destRef[KW_BORDER_TOP_COLOR] = (value);
					continue LOOP;
				}
			}
		}
		// Per-side shorthands come after "border", so "border-top" overrides its top slots.
		applyBorderSide(props, destRef, "border-top", KW_BORDER_TOP_WIDTH, KW_BORDER_TOP_COLOR, KW_BORDER_TOP_STYLE);
		applyBorderSide(props, destRef, "border-right", KW_BORDER_RIGHT_WIDTH, KW_BORDER_RIGHT_COLOR,
						KW_BORDER_RIGHT_STYLE);
		applyBorderSide(props, destRef, "border-bottom", KW_BORDER_BOTTOM_WIDTH, KW_BORDER_BOTTOM_COLOR,
						KW_BORDER_BOTTOM_STYLE);
		applyBorderSide(props, destRef, "border-left", KW_BORDER_LEFT_WIDTH, KW_BORDER_LEFT_COLOR,
						KW_BORDER_LEFT_STYLE);

		{
			if (props.containsKey("border-width")) {
				value = ((CssValue) props.get("border-width"));
				int cnt = 0;
				Object[] sides = new Object[4];
				for (; value != null && cnt < sides.length; value = value.next) {
					sides[cnt++] = value;
				}
				// Values spread over sides as in CSS: one for all, two for vertical then
				// horizontal, three for top, horizontal and bottom, four clockwise from top.
				// Values past the fourth are ignored; the same pattern is repeated for style,
				// color, margin and padding.
				switch (cnt) {
				case 1:
					destRef[KW_BORDER_RIGHT_WIDTH] = sides[0];
					destRef[KW_BORDER_BOTTOM_WIDTH] = sides[0];
					destRef[KW_BORDER_LEFT_WIDTH] = sides[0];
					destRef[KW_BORDER_TOP_WIDTH] = sides[0];
					break;
				case 2:
					destRef[KW_BORDER_TOP_WIDTH] = destRef[KW_BORDER_BOTTOM_WIDTH] = sides[0];
					destRef[KW_BORDER_LEFT_WIDTH] = destRef[KW_BORDER_RIGHT_WIDTH] = sides[1];
					break;
				case 3:
					destRef[KW_BORDER_TOP_WIDTH] = sides[0];
					destRef[KW_BORDER_LEFT_WIDTH] = destRef[KW_BORDER_RIGHT_WIDTH] = sides[1];
					destRef[KW_BORDER_BOTTOM_WIDTH] = sides[2];
					break;
				case 4:
					destRef[KW_BORDER_TOP_WIDTH]=sides[0];
					destRef[KW_BORDER_RIGHT_WIDTH]=sides[1];
					destRef[KW_BORDER_BOTTOM_WIDTH]=sides[2];
					destRef[KW_BORDER_LEFT_WIDTH] = sides[3];
					break;
				}
			}
		}

		// Per-side width longhands override both shorthands above.
		applyValue((props), destRef, "border-top-width", KW_BORDER_TOP_WIDTH);

		applyValue((props), destRef, "border-left-width", KW_BORDER_LEFT_WIDTH);
		applyValue((props), destRef, "border-bottom-width", KW_BORDER_BOTTOM_WIDTH);
		applyValue((props), destRef, "border-right-width", KW_BORDER_RIGHT_WIDTH);
		{
			if (props.containsKey("border-style")) {
				value = ((CssValue) props.get("border-style"));
				int cnt = 0;
				Object[] sides = new Object[4];
				for (; value != null && cnt < sides.length; value = value.next) {
					sides[cnt++] = value;
				}
				switch (cnt) {
				case 1:
					destRef[KW_BORDER_RIGHT_STYLE] = sides[0];
					destRef[KW_BORDER_BOTTOM_STYLE] = sides[0];
					destRef[KW_BORDER_LEFT_STYLE] = sides[0];
					destRef[KW_BORDER_TOP_STYLE] = sides[0];
					break;
				case 2:
					destRef[KW_BORDER_TOP_STYLE] = destRef[KW_BORDER_BOTTOM_STYLE] = sides[0];
					destRef[KW_BORDER_LEFT_STYLE] = destRef[KW_BORDER_RIGHT_STYLE] = sides[1];
					break;
				case 3:
					destRef[KW_BORDER_TOP_STYLE] = sides[0];
					destRef[KW_BORDER_LEFT_STYLE] = destRef[KW_BORDER_RIGHT_STYLE] = sides[1];
					destRef[KW_BORDER_BOTTOM_STYLE] = sides[2];
					break;
				case 4:
					destRef[KW_BORDER_TOP_STYLE] = sides[0];
					destRef[KW_BORDER_RIGHT_STYLE] =sides[1];
					destRef[KW_BORDER_BOTTOM_STYLE] =sides[2];
					destRef[KW_BORDER_LEFT_STYLE] = sides[3];
					break;
				}
			}
		}

		applyValue((props), destRef, "border-top-style", KW_BORDER_TOP_STYLE);
		applyValue((props), destRef, "border-left-style", KW_BORDER_LEFT_STYLE);
		applyValue((props), destRef, "border-bottom-style", KW_BORDER_BOTTOM_STYLE);
		applyValue((props), destRef, "border-right-style", KW_BORDER_RIGHT_STYLE);
		{
			if (props.containsKey("border-color")) {
				value = ((CssValue) props.get("border-color"));
				int cnt = 0;
				Object[] sides = new Object[4];
				for (; value != null && cnt < sides.length; value = value.next) {
					sides[cnt++] = value;
				}
				switch (cnt) {
				case 1:
					destRef[KW_BORDER_RIGHT_COLOR] = sides[0];
					destRef[KW_BORDER_BOTTOM_COLOR] = sides[0];
					destRef[KW_BORDER_LEFT_COLOR] = sides[0];
					destRef[KW_BORDER_TOP_COLOR] = sides[0];
					break;
				case 2:
					destRef[KW_BORDER_TOP_COLOR] = destRef[KW_BORDER_BOTTOM_COLOR] = sides[0];
					destRef[KW_BORDER_LEFT_COLOR] = destRef[KW_BORDER_RIGHT_COLOR] = sides[1];
					break;
				case 3:
					destRef[KW_BORDER_TOP_COLOR] = sides[0];
					destRef[KW_BORDER_LEFT_COLOR] = destRef[KW_BORDER_RIGHT_COLOR] = sides[1];
					destRef[KW_BORDER_BOTTOM_COLOR] = sides[2];
					break;
				case 4:
					destRef[KW_BORDER_TOP_COLOR] =sides[0];
					destRef[KW_BORDER_RIGHT_COLOR] = sides[1];
					destRef[KW_BORDER_BOTTOM_COLOR] =sides[2];
					destRef[KW_BORDER_LEFT_COLOR] = sides[3];
				}
			}
		}

		applyValue((props), destRef, "border-top-color", KW_BORDER_TOP_COLOR);
		applyValue((props), destRef, "border-left-color", KW_BORDER_LEFT_COLOR);
		applyValue((props), destRef, "border-bottom-color", KW_BORDER_BOTTOM_COLOR);
		applyValue((props), destRef, "border-right-color", KW_BORDER_RIGHT_COLOR);
		{
			if (props.containsKey("margin")) {
				value = ((CssValue) props.get("margin"));
				int cnt = 0;
				Object[] sides = new Object[4];
				for (; value != null && cnt < sides.length; value = value.next) {
					sides[cnt++] = value;
				}
				switch (cnt) {
				case 1:
					destRef[KW_MARGIN_RIGHT] = sides[0];
					destRef[KW_MARGIN_BOTTOM] = sides[0];
					destRef[KW_MARGIN_LEFT] = sides[0];
					destRef[KW_MARGIN_TOP] = sides[0];
					break;
				case 2:
					destRef[KW_MARGIN_TOP] = destRef[KW_MARGIN_BOTTOM] = sides[0];
					destRef[KW_MARGIN_LEFT] = destRef[KW_MARGIN_RIGHT] = sides[1];
					break;
				case 3:
					destRef[KW_MARGIN_TOP] = sides[0];
					destRef[KW_MARGIN_LEFT] = destRef[KW_MARGIN_RIGHT] = sides[1];
					destRef[KW_MARGIN_BOTTOM] = sides[2];
					break;
				case 4:
					destRef[KW_MARGIN_TOP] =sides[0];
					destRef[KW_MARGIN_RIGHT] =sides[1];
					destRef[KW_MARGIN_BOTTOM] =sides[2];
					destRef[KW_MARGIN_LEFT] = sides[3];
					break;
				}
			}
		}
		applyValue((props), destRef, "margin-top", KW_MARGIN_TOP);
		applyValue((props), destRef, "margin-left", KW_MARGIN_LEFT);
		applyValue((props), destRef, "margin-bottom", KW_MARGIN_BOTTOM);
		applyValue((props), destRef, "margin-right", KW_MARGIN_RIGHT);
		{
			if (props.containsKey("padding")) {
				value = ((CssValue) props.get("padding"));
				int cnt = 0;
				Object[] sides = new Object[4];
				for (; value != null && cnt < sides.length; value = value.next) {
					sides[cnt++] = value;
				}
				switch (cnt) {
				case 1:
					destRef[KW_PADDING_RIGHT] = sides[0];
					destRef[KW_PADDING_BOTTOM] = sides[0];
					destRef[KW_PADDING_LEFT] = sides[0];
					destRef[KW_PADDING_TOP] = sides[0];
					break;
				case 2:
					destRef[KW_PADDING_TOP] = destRef[KW_PADDING_BOTTOM] = sides[0];
					destRef[KW_PADDING_LEFT] = destRef[KW_PADDING_RIGHT] = sides[1];
					break;
				case 3:
					destRef[KW_PADDING_TOP] = sides[0];
					destRef[KW_PADDING_LEFT] = destRef[KW_PADDING_RIGHT] = sides[1];
					destRef[KW_PADDING_BOTTOM] = sides[2];
					break;
				case 4:
					destRef[KW_PADDING_TOP] =sides[0];
					destRef[KW_PADDING_RIGHT] = sides[1];
					destRef[KW_PADDING_BOTTOM] =sides[2];
					destRef[KW_PADDING_LEFT] = sides[3];
					break;
				}
			}
		}
		applyValue((props), destRef, "padding-top", KW_PADDING_TOP);
		applyValue((props), destRef, "padding-left", KW_PADDING_LEFT);
		applyValue((props), destRef, "padding-bottom", KW_PADDING_BOTTOM);
		applyValue((props), destRef, "padding-right", KW_PADDING_RIGHT);
		// The remaining properties are copied as they stand; the to* methods convert them later.
		applyValue((props), destRef, "font-size", KW_FONT_SIZE);
		applyValue((props), destRef, "font-weight", KW_FONT_WEIGHT);
		applyValue((props), destRef, "text-decoration", KW_TEXT_DECORATION);
		applyValue((props), destRef, "vertical-align", KW_VERTICAL_ALIGN);
		applyValue((props), destRef, "text-align", KW_TEXT_ALIGN);
		applyValue((props), destRef, "color", KW_COLOR);
		applyValue((props), destRef, "width", KW_WIDTH);
		applyValue((props), destRef, "height", KW_HEIGHT);
		applyValue((props), destRef, "line-height", KW_LINE_HEIGHT);
		applyValue((props), destRef, "uc-border-style", KW_UC_BORDER_STYLE);

	}

	/**
	 * Puts the raw value or chain into the slot; an absent property leaves the slot as it was.
	 */
	private static void applyValue(Hashtable props, Object[] holder, String name, int idx) {
		if (props.containsKey(name)) {
			holder[idx] = (props.get(name));
		}
	}

	/**
	 * Sorts each value of a one-side border shorthand into that side's width, color or style slot
	 * by type, using the same style keywords as "border".
	 */
	private static void applyBorderSide(Hashtable props, Object[] holder, String key, int width, int color, int style) {
		CssValue value;
		if (props.containsKey(key)) {
			for (value = (CssValue) props.get(key); value != null; value = value.next) {
				switch (value.type) {
				case NK_IDENT:
					if (!("none".equals(value.text) || "hidden".equals(value.text) || "dotted".equals(value.text)
									|| "dashed".equals(value.text) || "solid".equals(value.text)
									|| "double".equals(value.text) || "groove".equals(value.text)
									|| "ridge".equals(value.text) || "inset".equals(value.text)
									|| "outset".equals(value.text))) {
						holder[color] = (value);
					} else {
						holder[style] = (value);
					}
					break;
				case NK_HEX_COLOR:
					holder[color] = (value);
					break;
				case NK_DIMENSION:
					holder[width] = value;
					break;
				}
			}
		}
	}
	/**
	 * Stores one value of the background shorthand.
	 *
	 * @return <code>true</code> if the value was taken as the background color
	 */
	private static boolean applyBackground(CssValue value, Object[] holder) {
		// Places one value by type and text: repeat, attachment and position keywords to their
		// slots, unknown idents and hex values to color, numbers to position, URLs to image. Plain
		// "repeat" and values of other types, such as strings, change nothing.
		boolean isColor = false;
		switch (value.type) {
		case NK_IDENT:
			if ("none".equals(value.text)) {
				holder[KW_BACKGROUND_IMAGE] = null;
			} else if ("repeat".equals(value.text)) {
				// plain "repeat" leaves the holder unchanged
			} else if ("repeat-x".equals(value.text) || "repeat-y".equals(value.text)
							|| "no-repeat".equals(value.text)) {
				holder[KW_BACKGROUND_REPEAT] = (value);
			} else if ("scroll".equals(value.text) || "fixed".equals(value.text)) {
				holder[KW_BACKGROUND_ATTACHMENT] = (value);
			} else if ("top".equals(value.text) || "right".equals(value.text) || "bottom".equals(value.text)
							|| "left".equals(value.text) || "center".equals(value.text)) {
				// Position keywords and numbers share the two position slots, filling slot 4 first
				// and slot 5 after.
				if (holder[KW_BACKGROUND_POSITION] == null) {
					holder[KW_BACKGROUND_POSITION] = (value);
				} else {
					holder[KW_BACKGROUND_POSITION + 1] = (value);
				}
			} else {
				// Any other ident is taken as a color name, such as red, without checking it here.
				holder[KW_BACKGROUND_COLOR] = value;
				isColor = true;
			}
			break;
		case NK_INTEGER:
		case NK_DIMENSION:
		case NK_PERCENT:
			if (holder[KW_BACKGROUND_POSITION] == null) {
				holder[KW_BACKGROUND_POSITION] = (value);
			} else {
				holder[KW_BACKGROUND_POSITION + 1] = (value);
			}
			break;
		case NK_URI:
			holder[KW_BACKGROUND_IMAGE] = (value);
			break;
		case NK_HEX_COLOR:
			holder[KW_BACKGROUND_COLOR] = (value);
			isColor = true;
			break;
		}
		return isColor;
	}

	/**
	 * Only px dimensions give a count, such as 12 for "12px"; everything else, including null,
	 * gives 0.
	 */
	public static int toPixels(Object value) {
		int pixels = 0;
		if (value == null || (!(value instanceof CssValue))) {

		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_DIMENSION) {
				if (val.text.endsWith("px")) {
					try {
						pixels = Integer.parseInt(val.text.substring(0, val.text.length() - 2));
					} catch (Exception e) {
					}
				}
			}
		}
		return pixels;
	}

	/**
	 * Groups border styles: none and hidden to NK_BORDER_NONE, dotted and dashed to DOTTED, the
	 * other keywords to SOLID; anything else is NONE.
	 */
	public static int toBorderStyle(Object value) {
		if (value == null || (!(value instanceof CssValue))) {

			return NK_BORDER_NONE;
		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_IDENT) {
				if ("none".equals(val.text) | "hidden".equals(val.text)) {
					return NK_BORDER_NONE;
				} else if ("dotted".equals(val.text) | "dashed".equals(val.text)) {
					return NK_BORDER_DOTTED;
				} else if ("solid".equals(val.text) | "double".equals(val.text) | "groove".equals(val.text)
								| "ridge".equals(val.text) | "outset".equals(val.text) | "inset".equals(val.text)) {
					return NK_BORDER_SOLID;
				}
			}
		}
		return NK_BORDER_NONE;
	}

	/**
	 * Parses the value's text whatever its type, so an ident red and a hex #f00 both work; for a
	 * chain only the head is used.
	 */
	public static int toColor(Object value) {
		if (value == null || (!(value instanceof CssValue))) {

			return -1;
		} else {
			CssValue val = (CssValue) value;

			return CssParser.parseColor(val.text);
		}
	}

	/**
	 * The URL text, without url( ) or quotes, or null for other values.
	 */
	public static String toUrl(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
			return null;
		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_URI) {
				return val.text;
			}
		}

		return null;
	}

	/**
	 * Delegates to parseFontSize; -1 for a null or non-CssValue argument.
	 */
	public static int toFontSize(Object value) {
		if (value == null || (!(value instanceof CssValue))) {

			return -1;
		} else {
			CssValue val = (CssValue) value;

			return CssParser.parseFontSize(val.text);
		}
	}

	/**
	 * Returns 1 for bold, either the keyword or a number above 500 such as 700, and -1 for
	 * anything else.
	 */
	public static int toFontWeight(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_INTEGER) {
				if (Util.parseIntSafe(val.text) > 500) {
					return 1;
				}
			} else if (val.type == NK_IDENT) {
				if ("bold".equals(val.text.toLowerCase())) {
					return 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Only line-through is recognised; other decorations give -1.
	 */
	public static int toTextDecoration(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;

			if ("line-through".equals(val.text)) {
				return NK_TEXT_DECORATION_LINE_THROUGH;
			}
		}
		return -1;
	}

	public static int toTextAlign(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;

			if ("left".equals(val.text)) {
				return NK_TEXT_ALIGN_LEFT;
			} else if ("right".equals(val.text)) {
				return NK_TEXT_ALIGN_RIGHT;
			} else if ("center".equals(val.text)) {
				return NK_TEXT_ALIGN_CENTER;
			}
		}
		return -1;
	}

	/**
	 * Returns NK_VALIGN codes for top, middle and bottom, and -1 otherwise.
	 */
	public static int toVerticalAlign(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;
			if ("top".equals(val.text)) {
				return NK_VALIGN_TOP;
			} else if ("middle".equals(val.text)) {
				return NK_VALIGN_MIDDLE;
			} else if ("bottom".equals(val.text)) {
				return NK_VALIGN_BOTTOM;
			}
		}
		return -1;
	}

	/**
	 * Plain repeat gives -1, the same as no value.
	 */
	public static int toBackgroundRepeat(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;

			if ("repeat-x".equals(val.text)) {
				return NK_POSITION_REPEAT_X;

			}
			if ("repeat-y".equals(val.text)) {
				return NK_POSITION_REPEAT_Y;
			}
			if ("no-repeat".equals(val.text)) {
				return NK_POSITION_NO_REPEAT;
			}
		}
		return -1;
	}

	/**
	 * Percent keywords 0, 50 and 100 and the side keywords map to the negative position codes.
	 * Pixel dimensions give their pixel count. Other values give -1, and a non-px or fractional
	 * dimension gives 0.
	 */
	public static int toBackgroundPosition(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_PERCENT) {
				if ("0".equals(val.text)) {
					return NK_POSITION_LEFT;
				} else if ("50".equals(val.text)) {
					return NK_POSITION_CENTER;
				} else if ("100".equals(val.text)) {
					return NK_POSITION_RIGHT;
				}
			} else if (val.type == NK_DIMENSION) {
				// Example "12px" gives 12, "1em" gives 0.
				return parsePixels(val.text);
			} else if (val.type == NK_IDENT) {
				// Both top and left map to NK_POSITION_LEFT, and both right and bottom to
				// NK_POSITION_RIGHT.
				if ("top".equals(val.text) | "left".equals(val.text)) {
					return NK_POSITION_LEFT;
				} else if ("right".equals(val.text) || "bottom".equals(val.text)) {
					return NK_POSITION_RIGHT;
				} else if ("center".equals(val.text)) {
					return NK_POSITION_CENTER;
				}
			}
		}
		return -1;
	}

	/**
	 * ucpop gives NK_BORDER_COMPACT; anything else gives -1.
	 */
	public static int toUcBorderStyle(Object value) {
		if (value == null || (!(value instanceof CssValue))) {
		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_IDENT) {
				if ("ucpop".equals(val.text)) {
					return NK_BORDER_COMPACT;
				}
			}
		}
		return -1;
	}

	/**
	 * Pixel lengths come back positive and percentages negated, so 50% gives -50 and callers can
	 * tell the two apart by sign; anything else gives 0.
	 */
	public static int toLength(Object value) {
		int length = 0;
		if (value == null || (!(value instanceof CssValue))) {

		} else {
			CssValue val = (CssValue) value;
			if (val.type == NK_DIMENSION) {
				if (val.text.endsWith("px")) {
					try {
						length = Integer.parseInt(val.text.substring(0, val.text.length() - 2));
					} catch (Exception e) {
					}
				}
			} else if (val.type == NK_PERCENT) {
				try {
					length = -Integer.parseInt(val.text);
				} catch (Exception e) {
				}
			}
		}
		return length;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so nothing checks it at run time; at readChar's
		// call T is inferred as a runtime exception type, letting checked exceptions such as
		// IOException pass undeclared.
		throw (T) thrown;
	}

}
