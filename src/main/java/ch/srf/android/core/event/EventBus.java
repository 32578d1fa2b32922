package ch.srf.android.core.event;

import android.os.Handler;
import android.os.Looper;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Profiler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each instance wraps one consumer, but the consumer set is static. A push therefore reaches every
 * attached consumer of every instance, including this one's if it is attached.
 */
public class EventBus {

  /**
   * Events
   */
  public interface Consumer {

    /**
     * Handle event bus event
     */
    void onEventBusEvent(Event event);
  }

  /**
   * Event bus event
   */
  public class Event implements Runnable {

    private int id;
    private String name;
    private Object dto;
    private int sourceEventType;
    private Consumer consumer;

    /**
     * Constructor
     *
     * @param id              Event id
     * @param name            Event name
     * @param consumer        The consumer
     * @param dto             Data
     * @param sourceEventType Android input device type
     */
    Event(int id, String name, Consumer consumer, Object dto, int sourceEventType) {
      this.id = id;
      this.consumer = consumer;
      this.name = name;
      this.dto = dto;
      this.sourceEventType = sourceEventType;
    }

    /**
     * Return Dto
     *
     * @return dto
     */
    public Object getDto() {
      return this.dto;
    }

    /**
     * Check if DTO is of class or is subclass
     */
    public boolean isDtoAssignable(Class cls) {
      // False when the DTO is null. True for cls itself, its subclasses and its implementations.
      return (getDto() != null && cls.isAssignableFrom(getDto().getClass()));
    }

    /**
     * Verifies source input device type
     *
     * @return True if the source event type is 0
     */
    public boolean isUserAction() {
      // Only 0 counts. Overloads without a source type pass -1, so those events are never user
      // actions.
      return this.sourceEventType == 0;
    }

    /**
     * Returns id
     *
     * @return Event ID
     */
    public int getId() {
      return this.id;
    }

    /**
     * Returns event name
     *
     * @return Name of the event
     */
    public String getName() {
      return this.name;
    }

    @Override
    public void run() {
      this.consumer.onEventBusEvent(this);
    }
  }

  /**
   * Consumer
   */
  private Consumer consumer;

  /**
   * Handler
   */
  private Handler handler;

  /**
   * Stores states
   */
  final static private Map<String, Object> states = new HashMap<>();

  /**
   * Stores consumers
   */
  private static final Set<Consumer> consumers = Collections.synchronizedSet(new HashSet<>());

  /**
   * Stateless flag
   */
  private boolean stateless;

  /**
   * Constructor
   */
  public EventBus(Consumer consumer) {
    this(consumer, false);
  }

  /**
   * Constructor
   *
   * @param stateless Stateless flag
   */
  public EventBus(Consumer consumer, boolean stateless) {
    this.consumer = consumer;
    this.handler = new Handler(Looper.getMainLooper());
    this.stateless = stateless;
  }

  /**
   * @param name Event name
   */
  public void push(String name) {
    push(-1, name);
  }

  /**
   * @param name Event name
   */
  public void push(String name, Object dto) {
    push(name, dto, -1);
  }

  /**
   * @param name            Event name
   * @param dto             Object
   * @param sourceEventType Android input device type
   */
  public void push(String name, Object dto, int sourceEventType) {
    push(-1, name, dto, sourceEventType);
  }

  /**
   * @param id   Event ID
   * @param name Event name
   */
  public void push(int id, String name) {
    push(id, name, null);
  }

  /**
   * @param id   Event ID
   * @param name Event name
   * @param dto  Event data
   */
  public void push(int id, String name, Object dto) {
    push(id, name, dto, -1);
  }

  /**
   * @param id              Event ID
   * @param name            Event name
   * @param dto             Event data
   * @param sourceEventType Android input device type
   */
  public void push(int id, String name, Object dto, int sourceEventType) {
    // Delivery is asynchronous. One Event per consumer is posted to the main looper, so consumers
    // run later on the main thread even when pushing from it. Order follows the HashSet, not
    // attach order.
    if (LogHelper.isEnabled(LogHelper.INFO)) {
      LogHelper.log(this, LogHelper.INFO, "publish event to event bus - name: {0}, id: {1}, dto: {2}", name, id, dto);
      LogHelper.log(this, LogHelper.INFO, "publish event to {0} consumers", consumers.size());
    }

    /**
     * Publish event to consumers
     */
    Profiler profiler = new Profiler().start();

    // Iterating a synchronized set requires holding its lock; attach and detach wait until posting
    // ends. Events already posted still reach a consumer detached afterwards.
    synchronized (consumers) {
      for (Consumer consumer : consumers) {
        this.handler.post(new Event(id, name, consumer, dto, sourceEventType));
      }
    }

    profiler.out("publish event bus event to consumers: {0}", consumers.size()).stop();
  }

  /**
   * Returns true if consumer is attached
   *
   * @return Attached status
   */
  public boolean isAttached() {
    return consumers.contains(this.consumer);
  }

  /**
   * Attach to event bus
   */
  public EventBus attach() {
    // Attaching twice has no effect, because the set compares consumers by equals and hashCode.
    synchronized (consumers) {
      consumers.add(this.consumer);
      return this;
    }
  }

  /**
   * Detach from event bus
   */
  public EventBus detach() {
    synchronized (consumers) {
      consumers.remove(this.consumer);
      return this;
    }
  }
}
