package com.elvara.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elvara.android.storage.ChatProvider;

import java.io.Serializable;

/**
 * The Class Configuration.
 */
public class Configuration implements Serializable {

    /**
     * Instantiates a new configuration.
     */
    public Configuration() {
        // Do nothing.
    }

    public static final String TAG = "Configuration";
    
    @Override
	public String toString() {
		return "Configuration - key:" + key
                + ",value:" + value;
    }
    
    private static final long serialVersionUID = -2342165499948236765L;
    
    /**
     *  URI 配置所在的 URI.
     */
    public static final Uri URI_CONFIGURATION = Uri.withAppendedPath(ChatProvider.CONTENT_URI,
            "config");
    
	/** 数据库字段 key */
	public static final String CONFIG_KEY = "key";
	/** 数据库字段 value */
	public static final String CONFIG_VALUE = "value";
	/** 数据库字段 level */
	public static final String CONFIG_LEVEL = "level";

	/** 数据值是整数. */
	public static final int VALUE_INT = 1;

	/** 数据值是一个long. */
	public static final int VALUE_LONG = 2;

	/** 数据值是字符串. */
	public static final int VALUE_STRING = 3;

	/** 数据值是布尔值. */
	public static final int VALUE_BOOLEAN = 4;

	/** 配置键值 应用程序级别. */
	public static final int LEVEL_APP = 1;

	/** 配置键值 用户级别. */
	public static final int LEVEL_USER = 0;

	/** 布尔真. */
	public static final int BOOLEAN_TRUE = 1;

	/** 布尔 false. */
	public static final int BOOLEAN_FALSE = 0;

	/** The key. */
	public String key;

	/** The value. */
	public Object value;

	/**
	 * Gets the int config.
	 * 
	 * @param resolver
	 *            the resolver
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the int config
	 */
	public static int getIntConfig(ContentResolver resolver, String key,
			int defaultValue) {
		// A row stored under another value type may fail the Integer cast.
		Object data = getCommonConfig(resolver, key, VALUE_INT);
		if (data != null) {
			return ((Integer) data).intValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * Gets the long config.
	 * 
	 * @param resolver
	 *            the resolver
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the long config
	 */
	public static long getLongConfig(ContentResolver resolver, String key,
			long defaultValue) {
		Object data = getCommonConfig(resolver, key, VALUE_LONG);
		if (data != null) {
			return ((Long) data).longValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * Gets the string config.
	 * 
	 * @param resolver
	 *            the resolver
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the string config
	 */
	public static String getStringConfig(ContentResolver resolver, String key,
			String defaultValue) {
		String data = null;
		Object object = getCommonConfig(resolver, key, VALUE_STRING);
		if (object != null) {
			data = (String) object;
		} else {
			data = defaultValue;
		}
		return data;
	}

	/**
	 * Gets the boolean config.
	 * 
	 * @param resolver
	 *            the resolver
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the boolean config
	 */
	public static boolean getBooleanConfig(ContentResolver resolver,
			String key, boolean defaultValue) {
		Object data = getCommonConfig(resolver, key, VALUE_BOOLEAN);
		if (data != null) {
			return ((Boolean) data).booleanValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * 获取配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器
	 * @param key
	 *            配置名称
	 * @param type
	 *            配置的数据类型
	 * @return 配置的值
	 */
	public static Object getCommonConfig(ContentResolver resolver, String key,
			int type) {
		Object data = null;
		Cursor cursor = resolver.query(Configuration.URI_CONFIGURATION, null,
				CONFIG_KEY + "=?", new String[] { key }, null);
		// Only the first matching row is read. getCommonData closes the cursor on that path, so it
		// is closed here only when nothing matched.
		if (cursor.moveToNext()) {
			data = getCommonData(cursor, type);
		} else {
			cursor.close();
		}
		return data;
	}

	/**
	 * Gets the common data. Closes the cursor.
	 * 
	 * @param cursor
	 *            the cursor
	 * @param type
	 *            the type
	 * @return the common data
	 */
	public static Object getCommonData(Cursor cursor, int type) {
		// Callers must position the cursor on a row first. The cursor is always closed before
		// returning.
		Object data = null;
		switch (type) {
		case VALUE_INT:
			data = cursor.getInt(cursor.getColumnIndex(CONFIG_VALUE));
			break;
		case VALUE_LONG:
			data = cursor.getLong(cursor.getColumnIndex(CONFIG_VALUE));
			break;

		case VALUE_STRING:
			data = cursor.getString(cursor.getColumnIndex(CONFIG_VALUE));
			break;
		case VALUE_BOOLEAN:
			// Only 0 and 1 map to booleans. Any other stored number yields null, so
			// getBooleanConfig returns its default.
			int result = cursor.getInt(cursor.getColumnIndex(CONFIG_VALUE));
			if (result == BOOLEAN_FALSE) {
				data = false;
			} else if (result == BOOLEAN_TRUE) {
				data = true;
			}
			break;
		// An unknown type returns null, which makes the typed getters return their default.
		default:
			break;
		}
		cursor.close();
		return data;
	}

	/**
	 * 提交设置。更新/插入数据库检查配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器.
	 * @param key
	 *            配置名称
	 * @param value
	 *            整数值
	 * @param level
	 *            配置级别 (用户级别或者应用程序级别)
	 */
	public static void commitIntConfig(ContentResolver resolver, String key,
			int value, int level) {
		commitCommonConfig(resolver, key, value, level, VALUE_INT);
	}

	/**
	 * 提交设置。更新/插入数据库检查配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器.
	 * @param key
	 *            配置名称
	 * @param value
	 *            字符串值
	 * @param level
	 *            配置级别 (用户级别或者应用程序级别)
	 */
	public static void commitStringConfig(ContentResolver resolver,
			String key, String value, int level) {
		commitCommonConfig(resolver, key, value, level, VALUE_STRING);
	}

	/**
	 * commit BooleanConfig.
	 * 
	 * @param resolver
	 *            Android 内容解析器.
	 * @param key
	 *            配置名称
	 * @param value
	 *            布尔值
	 * @param level
	 *            配置级别 (用户级别或者应用程序级别)
	 */
	public static void commitBooleanConfig(ContentResolver resolver,
			String key, boolean value, int level) {
		commitCommonConfig(resolver, key, value, level, VALUE_BOOLEAN);
	}

	/**
	 * commit LongConfig.
	 * 
	 * @param resolver
	 *            Android 内容解析器.
	 * @param key
	 *            配置名称
	 * @param value
	 *            长整数值
	 * @param level
	 *            配置级别 (用户级别或者应用程序级别)
	 */
	public static void commitLongConfig(ContentResolver resolver, String key,
			Long value, int level) {
		commitCommonConfig(resolver, key, value, level, VALUE_LONG);
	}

	/**
	 * 提交通用设置。更新/插入数据库检查配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器.
	 * @param key
	 *            配置名称
	 * @param value
	 *            the value
	 * @param level
	 *            配置级别 (用户级别或者应用程序级别)
	 * @param type
	 *            数据类型
	 */
	public static void commitCommonConfig(ContentResolver resolver,
			String key, Object value, int level, int type) {

		ContentValues values;
		// Writes go through an update when the key exists, or an insert when it does not, so each
		// key keeps one row through these methods.
		if (existsConfig(resolver, key)) {
			values = toUpdateValues(value, level, type);
			updateConfig(resolver, key, values);
		} else {
			values = toAddValues(key, value, level, type);
			addConfig(resolver, values);
		}
	}

	/**
	 * To add values.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @param level
	 *            the level
	 * @param type
	 *            the type
	 * @return the content values
	 */
	public static ContentValues toAddValues(String key, Object value,
			int level, int type) {
		ContentValues values = new ContentValues();
		values.put(CONFIG_KEY, key);
		// The value is cast to match type. A mismatched Object throws ClassCastException.
		switch (type) {
		case VALUE_INT:
			values.put(CONFIG_VALUE, (Integer) value);
			break;

		case VALUE_LONG:
			values.put(CONFIG_VALUE, (Long) value);
			break;
		case VALUE_STRING:
			values.put(CONFIG_VALUE, (String) value);
			break;
		case VALUE_BOOLEAN:
			// Booleans are stored as BOOLEAN_TRUE or BOOLEAN_FALSE so that getCommonData can read
			// them back as int.
			if ((Boolean) value) {
				values.put(CONFIG_VALUE, BOOLEAN_TRUE);
			} else {
				values.put(CONFIG_VALUE, BOOLEAN_FALSE);
			}
			break;
		// An unknown type stores the key and level with no value column.
		default:
			break;
		}
		values.put(CONFIG_LEVEL, level);
		return values;
	}

	/**
	 * To update values.
	 * 
	 * @param value
	 *            the value
	 * @param level
	 *            the level
	 * @param type
	 *            the type
	 * @return the content values
	 */
	public static ContentValues toUpdateValues(Object value, int level, int type) {
		ContentValues values = new ContentValues();
		// The key is left out here because updateConfig selects the row by key.
		switch (type) {
		case VALUE_INT:
			values.put(CONFIG_VALUE, (Integer) value);
			break;

		case VALUE_LONG:
			values.put(CONFIG_VALUE, (Long) value);
			break;
		case VALUE_STRING:
			values.put(CONFIG_VALUE, (String) value);
			break;
		case VALUE_BOOLEAN:
			if ((Boolean) value) {
				values.put(CONFIG_VALUE, BOOLEAN_TRUE);
			} else {
				values.put(CONFIG_VALUE, BOOLEAN_FALSE);
			}
			break;
		default:
			break;
		}
		// An update also overwrites the level, so a key can move between user and app level.
		values.put(CONFIG_LEVEL, level);
		return values;
	}

	/**
	 * 检查是否存在配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器
	 * @param key
	 *            配置名称
	 * @return 如果存在配置返回真，如果不存在则返回假
	 */
	public static boolean existsConfig(ContentResolver resolver, String key) {
		// Uses count(1) so only a row count comes back, not the row itself.
		Cursor cursor = resolver.query(Configuration.URI_CONFIGURATION,
				new String[] { "count(1)" }, CONFIG_KEY + "=?",
				new String[] { key }, null);
		while (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	/**
	 * 添加配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器
	 * @param values
	 *            配置选项和值
	 */
	public static void addConfig(ContentResolver resolver, ContentValues values) {
		resolver.insert(Configuration.URI_CONFIGURATION, values);
	}

	/**
	 * 更新配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器
	 * @param key
	 *            配置名称
	 * @param values
	 *            配置的值和级别
	 */
	public static void updateConfig(ContentResolver resolver, String key,
			ContentValues values) {
		resolver.update(Configuration.URI_CONFIGURATION, values, CONFIG_KEY
				+ "=?", new String[] { key });
	}

	/**
	 * 删除用户级别配置.
	 * 
	 * @param resolver
	 *            Android 内容解析器
	 */
	public static void deleteUserConfig(ContentResolver resolver) {
		// Removes only LEVEL_USER rows. Application-level settings survive.
		resolver.delete(Configuration.URI_CONFIGURATION, CONFIG_LEVEL + "=?",
				new String[] { String.valueOf(LEVEL_USER) });
	}
}
