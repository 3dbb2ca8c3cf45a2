package t3.utils.mongodb.megashell;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.regex.Pattern;

/**
 * Chooses the completions for what has been typed: names starting with it, then names starting with
 * it in another case. The patterns are in that order, best match first.
 */
public class AutoCompleteSelector {

	private final ImmutableList<Pattern> matchPatterns;

	public AutoCompleteSelector(String typedPrefix) {
		String quoted = Pattern.quote(Strings.nullToEmpty(typedPrefix));
		matchPatterns = ImmutableList.of(
				Pattern.compile(quoted + ".*", Pattern.DOTALL),
				Pattern.compile(quoted + ".*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
	}

	public boolean isMatchingCompletion(String completion) {
		String s = Strings.nullToEmpty(completion);
		for (Pattern matchPattern : matchPatterns) {
			if (matchPattern.matcher(s).matches()) {
				return true;
			}
		}
		return false;
	}

	public Iterable<Pattern> getMatchPatterns() {
		return matchPatterns;
	}
}
