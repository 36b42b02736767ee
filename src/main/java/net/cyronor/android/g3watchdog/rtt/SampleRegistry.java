package net.cyronor.android.g3watchdog.rtt;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of series labels, kept in a queue that is rotated once the head
 * label has been shown for a while.
 *
 */
public class SampleRegistry {

	/**
	 * A single registry shared by all graphs, created on first use.
	 */
	private static SampleRegistry instance = null;
	
	public static final class Node {
		String label;
		boolean queued; // tells whether in the queue (true) or not (false).
		Node next; // Used in the manually-implemented queue
		
		public Node(String label) {
			this.label = label;
			this.queued = false;
			this.next = null;
		}
	}
	
    Map<String, Node> nodes;
    Node head; // pointer toward head queue element. Node is added at bottom
               //  (tail), and get at head.
    private long timeoutMillis;
    long expiry; // expiration time of the current head.

    private static synchronized SampleRegistry ensureInstance()
    {
        if (instance == null) {
            // Each head label stays current for 5000 ms before rotating.
            instance = new SampleRegistry(5000);
        }
        return instance;
    }
	
	public static SampleRegistry getInstance() {
	    return ensureInstance();
	}
	
	private SampleRegistry(long timeoutMillis)
	{
	    this.nodes = new HashMap<String, Node>();
	    this.timeoutMillis = timeoutMillis;
	    head = null;
	    expiry = 0;
	}
	
	/**
	 * Registering an existing srcName first removes its old node. The new node goes to the tail.
	 */
	public final void register(String srcName, String label) {
		Node node = new Node(label);
		if (nodes.containsKey(srcName)) {
			unregister(srcName);
		}
		nodes.put(srcName, node);
		setQueued(node, true);
	}
	
	public final void unregister(String srcName) {
		Node node = setQueued(nodes.get(srcName), false);
		if (node != null) {
			nodes.remove(srcName);
		}
	}

	/**
	 * Returns the node, or null when given null. The queued flag is set after linking, so the
	 * checks below see the old state.
	 */
	final Node setQueued(Node node, boolean enqueue) {
		if (node == null) {
			return null;
		}
		if (enqueue) {
			if (!node.queued) {
				// Find tail node
				Node prev = null;
				// Empty loop body: walks to the tail, leaving it in prev.
				for (Node n = head; n != null; prev = n, n = n.next);
				if (prev != null) {
					prev.next = node;
				}
				else {
					// An empty queue makes this node the head and starts its expiry.
					setHead(node);
				}
			}
		}
		else {
			if (node.queued) {
				assert head != null;
				Node n, prev = null;
				// Relies on a queued node being reachable from head.
				for (n = head; n != node; prev = n, n = n.next);
				if (prev != null) {
					prev.next = node.next;
				}
				else {
					// Removing the head promotes its successor and restarts the expiry through
					// setHead.
					setHead(node.next);
				}
				// Cleared so the node carries no stale successors when it is later re-enqueued at
				// the tail.
				node.next = null;
			}
		}
		node.queued = enqueue;
		return node;
	}
	
	final void setHead(Node newHead) {
		this.head = newHead;
		// A null head leaves expiry unchanged.
		if (newHead != null) {
			this.expiry = System.currentTimeMillis() + timeoutMillis;
		}
	}
}
