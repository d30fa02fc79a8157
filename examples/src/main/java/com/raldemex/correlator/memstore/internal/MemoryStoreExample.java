package com.raldemex.correlator.memstore.internal;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.correlator.memstore.RowValueHelper;
import com.raldemex.correlator.memstore.provider.bigmemory.QueryHelper;
import com.raldemex.stubs.correlator.CorrelatorHost;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.search.Attribute;

/**
 * Does the correlator's part in using a distributed MemoryStore over the BigMemory provider: loads
 * the config dir (argument; default examples/config/memstore), creates the store "exampleStore",
 * prepares a table, changes, reads and searches rows, subscribes a context to row changes as the
 * host does, and prints the rows and the events that the correlator stand-in received.
 * <p>
 * In this package because the manager is package-private.
 */
public class MemoryStoreExample {
	private static final long CONTEXT_ID = 1;
	private static final String[] TYPES = {"string", "integer", "float"};
	private static final String[] NAMES = {"item", "qty", "price"};
	private static final RowValueHelper HELPER = new RowValueHelper(TYPES);

	public static void main(String[] args) throws Exception {
		// Loaded before the subscription, as row-change events reach the context through the
		// native sendEventTo that this library makes ready.
		CorrelatorHost.load();
		DistMemStoreConfigManager manager = DistMemStoreConfigManager.createStoreManager(
				args.length > 0 ? args[0] : "examples/config/memstore", MemoryStoreExample.class.getClassLoader());
		AbstractStore store = manager.createStore("exampleStore");
		// TYPES, NAMES and the schema string must list the fields in one order; row() sets fields
		// by position in that order.
		AbstractTable orders = manager.createTable(store, "orders", TYPES, NAMES, "item:string,qty:integer,price:float");
		// Subscribed before the first put so that the changes below are reported; unsubscribe must
		// use the same context and subscription ids.
		hostCall(orders, "subscribeRowChanged", CONTEXT_ID, 1);

		orders.put("o1", row("apple", 12, 0.5));
		orders.put("o2", row("pear", 3, 0.8));
		System.out.println("putIfAbsent o1 finds " + orders.putIfAbsent("o1", row("plum", 20, 0.3)));
		orders.putIfAbsent("o3", row("plum", 20, 0.3));
		RowValue o2 = orders.get("o2");
		System.out.println("o2 is " + o2);
		System.out.println("replace o2: " + orders.replace("o2", o2, row("pear", 30, 0.8)));
		System.out.println("remove o1: " + orders.remove("o1"));
		System.out.println("Rows (" + orders.size() + "):");
		for (Map.Entry<String, RowValue> e : orders) {
			List<Object> values = new ArrayList<Object>();
			for (Object v : HELPER.fieldValues(e.getValue())) values.add(v);
			System.out.println("  " + e.getKey() + " = " + values);
		}
		// The bound is 10L because qty holds Java long values, the type that setInteger takes.
		String[] keys = QueryHelper.search("orders", new Attribute<Long>("qty").ge(10L));
		// Sorted so the output does not depend on the order of the search results.
		Arrays.sort(keys);
		System.out.println("Orders with qty >= 10: " + Arrays.toString(keys));
		hostCall(orders, "unsubscribe", CONTEXT_ID, 1);

		System.out.println("Events received by context " + CONTEXT_ID + ":");
		for (String event : CorrelatorHost.received(CONTEXT_ID)) System.out.println("  " + event);

		manager.preCloseStore();
		manager.closeStore(store);
		manager.shutdown();
	}

	/**
	 * Positions 0, 1 and 2 follow TYPES; callers' int and float literals widen to the long and
	 * double these setters take.
	 */
	private static RowValue row(String item, long qty, double price) {
		return HELPER.createRowValue().setString(HELPER.getTypedIndex(0), item).setInteger(HELPER.getTypedIndex(1), qty)
				.setFloat(HELPER.getTypedIndex(2), price);
	}

	/** The host reaches these private AbstractTable methods from native code; here by reflection. */
	private static void hostCall(AbstractTable table, String method, long contextId, long subscriptionId) throws Exception {
		// Both methods are looked up as (long, long); invoke unboxes the arguments, and an
		// exception thrown by the method arrives wrapped in InvocationTargetException.
		Method m = AbstractTable.class.getDeclaredMethod(method, long.class, long.class);
		m.setAccessible(true);
		m.invoke(table, contextId, subscriptionId);
	}
}
