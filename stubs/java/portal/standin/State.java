/*
 * Stand-in for the Liferay portal host: the portal's database of models, kept in memory over the
 * records of a JSON state file (one list of records per model, fields named as the model's
 * getters name them). Models are handed out as proxies over copies of the records, as the portal
 * hands out detached model objects, and are written back only by a service's update call.
 */
package portal.standin;

import com.liferay.portal.kernel.util.LocaleUtil;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class State {

	public interface Fn {

		Object call(Object[] args) throws Exception;

	}

	public State(Path file) throws Exception {
		_text = Files.readString(file);
		_data = new JSONObject(_text).toMap();

		for (Map.Entry<String, Object> entry : _data.entrySet()) {
			if (entry.getValue() instanceof List) {
				for (Object record : (List<?>)entry.getValue()) {
					Object id = ((Map<?, ?>)record).get(pk(entry.getKey()));

					if (id instanceof Number) {
						_counter = Math.max(_counter, ((Number)id).longValue());
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> all(String model) {
		return (List<Map<String, Object>>)_data.computeIfAbsent(
			model, key -> new ArrayList<>());
	}

	public Map<String, Object> settings(String key) {
		Object value = _data.get(key);

		return (value instanceof Map) ? (Map<String, Object>)value : Map.of();
	}

	public long nextId() {
		return ++_counter;
	}

	/**
	 * The records of a model whose fields equal the given field/value pairs.
	 */
	public List<Map<String, Object>> where(String model, Object... pairs) {
		return all(
			model
		).stream(
		).filter(
			record -> {
				for (int i = 0; i < pairs.length; i += 2) {
					if (!same(record.get((String)pairs[i]), pairs[i + 1])) {
						return false;
					}
				}

				return true;
			}
		).collect(
			Collectors.toList()
		);
	}

	public Map<String, Object> first(String model, Object... pairs) {
		List<Map<String, Object>> records = where(model, pairs);

		return records.isEmpty() ? null : records.get(0);
	}

	public Map<String, Object> add(String model, Map<String, Object> record) {
		record.putIfAbsent(pk(model), nextId());
		all(model).add(record);

		return record;
	}

	public void delete(String model, Object id) {
		all(model).removeIf(record -> same(record.get(pk(model)), id));
	}

	/**
	 * Writes a model proxy's record over the stored record with the same primary key.
	 */
	public <T> T save(T model) {
		ModelHandler handler = (ModelHandler)Proxy.getInvocationHandler(model);
		List<Map<String, Object>> records = all(handler._model);
		Object id = handler._record.get(pk(handler._model));

		records.removeIf(record -> same(record.get(pk(handler._model)), id));
		records.add(new LinkedHashMap<>(handler._record));

		return model;
	}

	public <T> T model(Class<T> type, Map<String, Object> record) {
		if (record == null) {
			return null;
		}

		String model = type.getSimpleName();

		return type.cast(
			Proxy.newProxyInstance(
				type.getClassLoader(), new Class<?>[] {type},
				new ModelHandler(model, new LinkedHashMap<>(record))));
	}

	public <T> List<T> models(Class<T> type, Collection<Map<String, Object>> records) {
		return records.stream(
		).map(
			record -> model(type, record)
		).collect(
			Collectors.toList()
		);
	}

	public <T> List<T> models(
		Class<T> type, Predicate<Map<String, Object>> predicate) {

		return models(
			type,
			all(
				type.getSimpleName()
			).stream(
			).filter(
				predicate
			).collect(
				Collectors.toList()
			));
	}

	public static Map<String, Object> record(Object model) {
		if ((model == null) || !Proxy.isProxyClass(model.getClass()) ||
			!(Proxy.getInvocationHandler(model) instanceof ModelHandler)) {

			return null;
		}

		return ((ModelHandler)Proxy.getInvocationHandler(model))._record;
	}

	/**
	 * The records that were added, changed or deleted since the state file was read.
	 */
	public JSONObject changes() {
		Map<String, Object> before = new JSONObject(_text).toMap();
		JSONObject added = new JSONObject();
		JSONObject changed = new JSONObject();
		JSONObject deleted = new JSONObject();

		for (String model : _data.keySet()) {
			if (!(_data.get(model) instanceof List)) {
				continue;
			}

			Map<Object, JSONObject> old = _byId(model, before.get(model));
			Map<Object, JSONObject> now = _byId(model, _data.get(model));

			for (Map.Entry<Object, JSONObject> entry : now.entrySet()) {
				JSONObject previous = old.get(entry.getKey());

				if (previous == null) {
					added.append(model, entry.getValue());
				}
				else if (!previous.similar(entry.getValue())) {
					changed.append(model, entry.getValue());
				}
			}

			for (Map.Entry<Object, JSONObject> entry : old.entrySet()) {
				if (!now.containsKey(entry.getKey())) {
					deleted.append(model, entry.getValue());
				}
			}
		}

		return new JSONObject(
		).put(
			"added", added
		).put(
			"changed", changed
		).put(
			"deleted", deleted
		);
	}

	public static String pk(String model) {
		return _PKS.getOrDefault(
			model, Introspector.decapitalize(model) + "Id");
	}

	public static boolean same(Object a, Object b) {
		if ((a instanceof Number) || (b instanceof Number)) {
			return (a != null) && (b != null) &&
				   (Double.parseDouble(String.valueOf(a)) ==
					   Double.parseDouble(String.valueOf(b)));
		}

		return Objects.equals(
			(a == null) ? null : String.valueOf(a),
			(b == null) ? null : String.valueOf(b));
	}

	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number)value).longValue();
		}

		return ((value == null) || String.valueOf(value).isEmpty()) ? 0 :
			Long.parseLong(String.valueOf(value));
	}

	public static Object convert(Class<?> type, Object value) {
		if ((type == long.class) || (type == Long.class)) {
			return toLong(value);
		}
		else if ((type == int.class) || (type == Integer.class)) {
			return (int)toLong(value);
		}
		else if ((type == double.class) || (type == Double.class)) {
			return (value == null) ? 0D :
				Double.parseDouble(String.valueOf(value));
		}
		else if ((type == boolean.class) || (type == Boolean.class)) {
			return Boolean.parseBoolean(String.valueOf(value));
		}
		else if (type == String.class) {
			return (value == null) ? "" : String.valueOf(value);
		}
		else if (type == Date.class) {
			if (value == null) {
				return null;
			}

			return (value instanceof Number) ?
				new Date(((Number)value).longValue()) :
					Date.from(Instant.parse(String.valueOf(value)));
		}
		else if (type == Map.class) {
			Map<Locale, Object> map = new LinkedHashMap<>();

			if (value instanceof Map) {
				((Map<?, ?>)value).forEach(
					(key, item) -> map.put(
						locale(key), item));
			}

			return map;
		}

		return value;
	}

	public static Locale locale(Object languageId) {
		return Locale.forLanguageTag(String.valueOf(languageId).replace('_', '-'));
	}

	public static Object store(Object value) {
		if (value instanceof Date) {
			return ((Date)value).toInstant().toString();
		}
		else if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();

			((Map<?, ?>)value).forEach(
				(key, item) -> map.put(
					(key instanceof Locale) ?
						LocaleUtil.toLanguageId((Locale)key) :
							String.valueOf(key),
					item));

			return map;
		}
		else if ((value instanceof long[]) || (value instanceof String[])) {
			return new JSONArray(value).toList();
		}

		return value;
	}

	/**
	 * Extra members of single models, beside the getters and setters of their fields.
	 */
	public final Map<String, Fn> extras = new HashMap<>();

	private Map<Object, JSONObject> _byId(String model, Object records) {
		Map<Object, JSONObject> map = new LinkedHashMap<>();

		if (records instanceof List) {
			for (Object record : (List<?>)records) {
				map.put(
					String.valueOf(((Map<?, ?>)record).get(pk(model))),
					new JSONObject((Map<?, ?>)record));
			}
		}

		return map;
	}

	private static final Map<String, String> _PKS = Map.of(
		"AssetEntry", "entryId", "AssetTag", "tagId", "AssetVocabulary",
		"vocabularyId", "DDMStructure", "structureId", "DDMTemplate",
		"templateId", "DDMTemplateLink", "templateLinkId", "DLFileEntry",
		"fileEntryId", "DLFolder", "folderId", "JournalArticle", "id",
		"Layout", "plid");

	private long _counter;
	private final Map<String, Object> _data;
	private final String _text;

	private class ModelHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

			String name = method.getName();
			int count = (args == null) ? 0 : args.length;
			Fn fn = extras.get(_model + "." + name + "/" + count);

			if (fn != null) {
				return fn.call(
					_join(proxy, (args == null) ? new Object[0] : args));
			}
			else if (name.equals("toString") && (count == 0)) {
				return _model + _record;
			}
			else if (name.equals("hashCode") && (count == 0)) {
				return Objects.hashCode(_record.get(pk(_model)));
			}
			else if (name.equals("equals") && (count == 1)) {
				Map<String, Object> other = record(args[0]);

				return (other != null) &&
					   same(other.get(pk(_model)), _record.get(pk(_model)));
			}
			else if (name.equals("getPrimaryKey") && (count == 0)) {
				return toLong(_record.get(pk(_model)));
			}
			else if (name.equals("getModelClassName") && (count == 0)) {
				return method.getDeclaringClass().getName();
			}
			else if (name.startsWith("get") && (count == 0)) {
				return convert(method.getReturnType(), _record.get(_field(3, name)));
			}
			else if (name.startsWith("is") && (count == 0)) {
				return convert(boolean.class, _record.get(_field(2, name)));
			}
			else if (name.startsWith("set") && (count == 1)) {
				_record.put(_field(3, name), store(args[0]));

				return null;
			}
			else if (name.startsWith("get") && (count == 1) &&
					 (args[0] instanceof Locale)) {

				// A localized field: its map by language id, else its plain value.

				String field = _field(3, name);
				Object map = _record.get(field + "Map");

				if (map instanceof Map) {
					Object value = ((Map<?, ?>)map).get(
						LocaleUtil.toLanguageId((Locale)args[0]));

					if (value == null) {
						value = ((Map<?, ?>)map).values().stream(
						).findFirst(
						).orElse(
							null
						);
					}

					return convert(String.class, value);
				}

				return convert(String.class, _record.get(field));
			}

			// Any other call ends here in an exception, unlike real Liferay model objects, which
			// implement every method of their model interfaces; code that calls another model
			// method needs a branch above or an entry in extras, keyed as model name, dot, method
			// name, slash, argument count (for example JournalArticle.getContent/0).
			throw new UnsupportedOperationException(
				_model + "." + name + "/" + count);
		}

		private ModelHandler(String model, Map<String, Object> record) {
			_model = model;
			_record = record;
		}

		private String _field(int prefix, String name) {
			return Introspector.decapitalize(name.substring(prefix));
		}

		private Object[] _join(Object proxy, Object[] args) {
			Object[] joined = new Object[args.length + 1];

			joined[0] = proxy;
			System.arraycopy(args, 0, joined, 1, args.length);

			return joined;
		}

		private final String _model;
		private final Map<String, Object> _record;

	}

}
