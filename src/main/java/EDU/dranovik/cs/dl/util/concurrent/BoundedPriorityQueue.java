package EDU.dranovik.cs.dl.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.*;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

/**
 * Channel implementation based on bounded priority queues. Uses a Heap
 * as the underlying data structure.  This will lead to the hottest
 * element always being at the head of the queue.
 *
 **/

public class BoundedPriorityQueue extends SemaphoreControlledChannel {

  /**
   * Holds the items; the superclass's semaphores bound how many puts and takes may reach insert
   * and extract.
   */
  protected final Heap heap_;
  
  
  /**
   * Create a queue with the given capacity and comparator
   **/
  
  public BoundedPriorityQueue(int cap, Comparator comparator) {
    // super must run first, so the same cap is then passed again to size the heap, keeping the
    // permit count and the heap capacity equal.
    super(cap);
    heap_ = new Heap(cap, comparator);
  }
  
  /**
   * Create a queue with default capacity and the given comparator
   **/
	
  public BoundedPriorityQueue(Comparator comparator) {
    this(DefaultChannelCapacity.get(), comparator);
  }
  
  /**
   * Create a queue with given capacity and a null comparator
   **/
	
  public BoundedPriorityQueue(int capacity) { 
    // A null comparator is handed to the Heap as is.
    this(capacity, null); 
  }
	
  /**
   * Create a queue with default capacity and a null comparator
   **/
  
  public BoundedPriorityQueue() { 
    this(DefaultChannelCapacity.get(), null); 
  }

  /**
   * Create a new BoundedPriorityQueue with the given capacity, comparator,
   * and Semaphore implementation
   **/

  public BoundedPriorityQueue(int capacity, Comparator comparator, Class semaphoreClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // Same as the two-argument form but the permit semaphores are built from semaphoreClass by
    // reflection, which is where the declared exceptions come from.
    super(capacity, semaphoreClass);
    heap_ = new Heap(capacity, comparator);
  }


  /**
   * Insert an item by calling heap_.insert
   * @param x the object to insert
   **/

  protected void insert(Object x) { 
    // Reached only through the channel's put and offer paths, which take a put permit first, so
    // the heap is not overfilled.
    heap_.insert(x); 
  }

  /**
   * Extract the next item out of the heap_
   * @return the object extracted
   **/

  protected Object extract() {
    // Reached after a take permit is acquired, so the heap is not empty here.
    return heap_.extract(); 
  }

  /**
   * Return the top item of the heap_ without removing it
   **/

  public Object peek() {
    // Reads the heap without taking a permit, so the result can be null when the queue is empty.
    return heap_.peek();
  }  

}
