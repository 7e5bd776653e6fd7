/*
 * Turns a template string into a list of segments once, then renders them against a Store on each
 * call, either to a raw HTML string or to an Android Spanned via Html.fromHtml. Plain text becomes
 * text segments with newlines turned into <br>. A <key> or <key,format> tag becomes a placeholder
 * that is looked up in the store, or passed through when it names a common HTML tag. A
 * <!a!href!text!> tag becomes a link when link directives are enabled, with its parts parsed as
 * nested templates without link directives.
 */
package app.booking;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HtmlTemplate {

	private final List<TemplateSegment> segments;

	private HtmlTemplate(String template, boolean parseLinksDirective) {
		segments = TemplateParser.parseTemplate(factory, template, parseLinksDirective);
	}

	private String buildHtml(final Store store) {
		var html = new StringBuilder();
		for (var s : segments) {
			html.append(s.render(store));
		}
		return html.toString();
	}

	public Spanned toSpanned(final Store store) {
		return Html.fromHtml(buildHtml(store));
	}

	public final static class TemplateParser {

		private TemplateParser() {
		}

		static List<TemplateSegment> parseTemplate(TemplateParser parser, String template,
				boolean parseLinksDirective) {
			return parser.splitSegments(template, parseLinksDirective);
		}

		private int parseLinkDirective(String template, int directivePos, List<TemplateSegment> segments) {
			// Example: for <!a!<url>!!> the content a!<url>! splits into a, <url> and an empty
			// string, so the link text reuses the href template. A directive other than a, or one
			// with no href part, is dropped and scanning resumes after !>. A missing !> swallows
			// the rest of the template.
			var contentStart = directivePos + 2;
			var directiveEnd = StringsKt.indexOf(template, "!>", contentStart, false);
			if (directiveEnd == -1) {
				return template.length();
			}
			var directiveText = template.substring(contentStart, directiveEnd);
			var link = StringsKt.split(directiveText, new String[] { "!" }, false, 0).toArray(new String[0]);
			if (link.length == 0) {
				return directiveEnd + 2;
			}
			if ("a".equals(link[0]) && link.length > 1) {
				// Nested templates are built with link directives off, so a link cannot contain
				// another link directive.
				var hrefTemplate = new HtmlTemplate(link[1], false);
				HtmlTemplate textTemplate = null;
				if (link.length > 2 && link[2].length() > 0) {
					textTemplate = new HtmlTemplate(link[2], false);
				} else {
					textTemplate = hrefTemplate;
				}
				segments.add(new LinkSegment(hrefTemplate, textTemplate));
			}
			return directiveEnd + 2;
		}

		private int parsePlaceholderTag(String template, int directivePos, List<TemplateSegment> segments) {
			// The text between < and the next > becomes the placeholder. An empty <> adds nothing,
			// and an unclosed < drops everything after it.
			var end = StringsKt.indexOf(template, '>', directivePos, false);
			if (end == -1)
				return template.length();
			var placeholder = template.substring(directivePos + 1, end);
			if (placeholder.length() > 0) {
				segments.add(createPlaceholder(placeholder));
			}
			return end + 1;
		}

		private List<TemplateSegment> splitSegments(String template, boolean parseLinksDirective) {
			var segments = new ArrayList<TemplateSegment>();
			int len = template.length();
			int cursor = 0;

			// Example: Hi <name>! yields the text "Hi ", a placeholder for name, and the text "!".
			while (cursor < len) {
				int tagStart = StringsKt.indexOf(template, '<', cursor, false);
				if (tagStart == -1) {
					segments.add(new TextSegment(template.substring(cursor)));
					cursor = len;
					continue;
				}
				if (tagStart - cursor > 0) {
					segments.add(new TextSegment(template.substring(cursor, tagStart)));
				}
				// Only <! counts as a directive, and only when link parsing is on; otherwise
				// <!...> falls through to placeholder handling.
				if (parseLinksDirective && tagStart + 1 < len && template.charAt(tagStart + 1) == '!') {
					cursor = parseLinkDirective(template, tagStart, segments);
					continue;
				}
				cursor = parsePlaceholderTag(template, tagStart, segments);
			}
			return segments;
		}

		private TemplateSegment createPlaceholder(String placeholder) {
			String fallback = null;
			// Splits at the first comma only: <phone,Call %s> gives key phone and format Call %s,
			// and any later commas stay in the format.
			var idx = StringsKt.indexOf(placeholder, ',', 0, false);
			if (idx != -1) {
				fallback = placeholder.substring(idx + 1);
				placeholder = placeholder.substring(0, idx);
			}
			return new PlaceholderSegment(placeholder, fallback);
		}

		public HtmlTemplate parse(final String template) {
			return template != null ? new HtmlTemplate(template, true) : null;
		}

	}

	private interface TemplateSegment {
		String render(Store store);
	}

	private final static class TextSegment implements TemplateSegment {

		private final String text;

		@Override
		public String render(Store store) {
			return text;
		}

		public TextSegment(String text) {
			this.text = StringsKt.replace(text, "\n", "<br>", false);
		}
	}

	private final static class PlaceholderSegment implements TemplateSegment {

		private final String key;

		private final String fallback;

		static private String prefixSlash(String s) {
			return "/" + s;
		}

		static private String applyFunction(Function1<Object, String> function, Object value) {
			return function.invoke(value);
		}

		@Override
		public String render(Store store) {
			// If the first space-separated word of the key is one of these tag names, or its
			// closing form such as /b, the tag is re-emitted as written. That lets <br> or <span
			// class=x> pass through instead of being looked up.
			List<String> htmlTags = new ArrayList<>(CollectionsKt.listOf(new String[]{ "b", "i", "u", "p", "a", "br", "ul", "ol", "li", "span" }));
			Function1<Object, String> closingTag = item -> prefixSlash((String) item);
			List<String> htmlTagsClose = htmlTags.stream().map(item -> applyFunction(closingTag, item))
					.collect(Collectors.toList());
			var _key = StringsKt.split(key, new String[]{" "}, false, 0).toArray(new String[]{});
			if (htmlTags.contains(_key[0]) || htmlTagsClose.contains(_key[0])) {
				return "<" + key + ">";
			}
			if (store == null) {
				return "";
			}
			// The key address is special-cased to the store's formatted address instead of a field
			// lookup.
			if (Intrinsics.areEqual(key, "address")) {
				return StringsKt.replace(store.formatAddress(false), "\n", "<br>", false);
			}
			var o = store.getFieldValue(key);
			if (o == null)
				return "";
			var val = o.toString();
			// The format runs only for a non-empty value. Parts split on %% each get %s replaced
			// by the value and are rejoined with a single %, so %% writes a literal percent; value
			// 20 with format %s%%off gives 20%off.
			if (fallback != null && val.length() > 0) {
				final List<String> fallbackVals = StringsKt.split(fallback, new String[] { "%%" }, false, 0);
				// trailing empty parts are dropped
				List<String> trimmedVals = CollectionsKt.emptyList();
				// If every part is empty, trimmedVals stays empty and the value renders as empty
				// text.
				if (!fallbackVals.isEmpty()) {
					var iterator = fallbackVals.listIterator(fallbackVals.size());
					while (iterator.hasPrevious()) {
						var v = iterator.previous();
						if (v.length() != 0) {
							// After previous, nextIndex is the index of the element just returned,
							// so take keeps everything up to the last non-empty part.
							var last = iterator.nextIndex();
							trimmedVals = CollectionsKt.take(fallbackVals, last + 1);
							break;
						}
					}
				}
				var fallbacks = trimmedVals.toArray(new String[0]);
				var text = new StringBuilder(fallbacks.length > 0 ? StringsKt.replace(fallbacks[0], "%s", val, false) : "");
				int i = 1;
				int length = fallbacks.length;
				while (i < length) {
					text.append('%');
					var s = fallbacks[i++];
					text.append(StringsKt.replace(s, "%s", val, false));
				}
				val = text.toString();
			}
			return StringsKt.replace(val, "\n", "<br>", false);
		}

		public PlaceholderSegment(String key, String fallback) {
			this.key = key;
			this.fallback = fallback;
		}
	}

	private final static class LinkSegment implements TemplateSegment {

		private final HtmlTemplate hrefTemplate;
		private final HtmlTemplate textTemplate;

		@Override
		public String render(final Store store) {
			// The href goes through Html.fromHtml and back to text, which strips markup and
			// decodes entities, while the link text keeps its raw HTML.
			var href = hrefTemplate.toSpanned(store).toString();
			var text = HtmlTemplate.render(textTemplate, store);
			// Only http:, https: and mailto: targets, matched case-sensitively, produce an anchor;
			// anything else renders just the text.
			if (StringsKt.startsWith(href, "http:", false) || StringsKt.startsWith(href, "https:", false)
					|| StringsKt.startsWith(href, "mailto:", false)) {
				text = "<a href=\"" + href + "\" >" + text + "</a>";
			}
			return text;

		}

		public LinkSegment(HtmlTemplate hrefTemplate, HtmlTemplate textTemplate) {
			Intrinsics.checkNotNullParameter(hrefTemplate, "hrefTemplate");
			Intrinsics.checkNotNullParameter(textTemplate, "textTemplate");
			this.hrefTemplate = hrefTemplate;
			this.textTemplate = textTemplate;
		}
	}

	public static final TemplateParser factory = new TemplateParser();

	/**
	 * Returns raw HTML without the Spanned conversion; LinkSegment uses it for the link text.
	 */
	public static final String render(HtmlTemplate template, Store store) {
		return template.buildHtml(store);
	}
}
