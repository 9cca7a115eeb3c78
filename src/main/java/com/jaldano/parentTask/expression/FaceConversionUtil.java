/*
 * Turns emoji codes in text into image spans. A lazily built instance holds the emoji list and a
 * code-to-drawable map. getExpressionString scans text for bracketed codes and replaces the known
 * ones, while addFace wraps one code for insertion into an input box. Both build their spans
 * through imageSpan at a fixed dp size.
 */
package com.jaldano.parentTask.expression;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.jaldano.parentTask.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：文字中的表情代码（如“[微笑]”）换成表情图片
 */
public class FaceConversionUtil {
	/**
	 * Matches a bracketed run with no brackets inside, so in "[[微笑]" it finds "[微笑]".
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
	private static final int FACE_SIZE_DP = 20;
	private static FaceConversionUtil instance;
	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
	private Map<String, Integer> faceMap = new HashMap<String, Integer>();

	private FaceConversionUtil() {
		add(R.drawable.emoji_smile, "[微笑]");
		add(R.drawable.emoji_laugh, "[大笑]");
		add(R.drawable.emoji_sad, "[难过]");
		add(R.drawable.emoji_angry, "[生气]");
		add(R.drawable.emoji_love, "[爱心]");
		add(R.drawable.emoji_surprise, "[惊讶]");
	}

	private void add(int id, String character) {
		emojis.add(new ChatEmoji(id, character));
		// The list keeps the order for the emoji panel, and the map serves the lookups in
		// getExpressionString.
		faceMap.put(character, id);
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	public List<ChatEmoji> getEmojis() {
		// The list is read-only to callers, and add is private, so the registered set stays fixed.
		return Collections.unmodifiableList(emojis);
	}

	/**
	 * 把文字中认得的表情代码换成图片，其余文字不变
	 */
	public SpannableString getExpressionString(Context context, String str) {
		// Null text becomes an empty, span-free result.
		SpannableString spannable = new SpannableString(str == null ? "" : str);
		Matcher matcher = FACE_PATTERN.matcher(spannable);
		while (matcher.find()) {
			// Codes not in faceMap, such as "[abc]", stay plain text.
			Integer id = faceMap.get(matcher.group());
			if (id != null) {
				spannable.setSpan(imageSpan(context, id), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/**
	 * 生成一个显示为表情图片的表情代码，用于插入输入框
	 */
	public SpannableString addFace(Context context, int id, String character) {
		SpannableString spannable = new SpannableString(character);
		spannable.setSpan(imageSpan(context, id), 0, character.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	private ImageSpan imageSpan(Context context, int id) {
		Drawable drawable = context.getResources().getDrawable(id);
		// 20 dp turns into pixels by density, so at density 2.0 the emoji is 40×40 px.
		int size = (int) (FACE_SIZE_DP * context.getResources().getDisplayMetrics().density);
		drawable.setBounds(0, 0, size, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}
}
