/*
 * Keeps a stack of controllers whose views share one AbsoluteLayout container. It runs Transition
 * animations when entries are pushed, replaced or popped, and calls each controller's lifecycle
 * hooks and every registered NavigationObserver around those changes. Push and replace calls go
 * through addController. It adds the view and brings it to front, pushes an Entry, and starts
 * animateIn. When TransitionCallbacks fires, it posts a completion that finishes the returned
 * Promise. pop runs animateOut and removes the leaving view in a posted completion.
 * removeNControllers, replaceAll, remove and replaceRange drop entries without animation. The
 * backing ProtectedStack throws when a removal empties it.
 */
package com.dordanor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.AbsoluteLayout;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class ControllerStack {

  /**
   * Set only during the synchronous part of pop. It holds the popped controller from just after it
   * leaves the stack until pop returns, so observers' beforePop, willAppear and willDisappear can
   * read it. It is null again before the posted completion runs.
   */
  private Controller mPoppingController;

  /**
   * Pairs a controller with the transition it was pushed with. pop reuses that transition when
   * none is passed, and a null transition becomes a base Transition, so entry.transition is never
   * null.
   */
  private static final class Entry {
    public Controller controller;
    public Transition transition;

    public Entry(Controller controller, Transition transition) {
      this.controller = controller;
      this.transition = (transition != null ? transition : new Transition());
    }
  }

  /**
   * Base transition: it animates nothing and calls onComplete synchronously from both animateIn
   * and animateOut.
   */
  public static class Transition {

    public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
      callbacks.onComplete();
    }

    public void animateOut(View oldView, View newView, TransitionCallbacks callbacks) {
      callbacks.onComplete();
    }

  }

  /**
   * One ValueAnimator serves both directions. animateIn plays it forward on the incoming view, and
   * animateOut plays it in reverse on the view passed as newView, which pop supplies as the
   * leaving view. Every use of this instance shares the animator.
   */
  public static class ValueTransition extends Transition {

    private ValueAnimator mAnimator;

    public ValueTransition(ValueAnimator animator) {
      mAnimator = animator;
    }

    public ValueAnimator getAnimator() {
      return mAnimator;
    }

    public void setAnimator(ValueAnimator animator) {
      mAnimator = animator;
    }

    /**
     * The listener removes itself from the shared animator at end or cancel, so a later animateIn
     * or animateOut on the same animator does not also fire this call's callbacks.
     */
    protected Animator.AnimatorListener listenerForCallbacks(final TransitionCallbacks callbacks) {
      return new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          mAnimator.removeListener(this);
          callbacks.onComplete();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          mAnimator.removeListener(this);
          callbacks.onComplete();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      };
    }

    @Override
    public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
      mAnimator.addListener(listenerForCallbacks(callbacks));
      // Retargets on every call; for an ObjectAnimator this picks the view whose property moves,
      // while a plain ValueAnimator ignores targets.
      mAnimator.setTarget(newView);
      mAnimator.start();
    }

    @Override
    public void animateOut(View oldView, View newView, TransitionCallbacks callbacks) {
      mAnimator.addListener(listenerForCallbacks(callbacks));
      mAnimator.setTarget(newView);
      // reverse plays from the end value back to the start, e.g. alpha 1 to 0 for fadeTransition.
      mAnimator.reverse();
    }

    public ValueTransition setDuration(long duration) {
      mAnimator.setDuration(duration);
      return this;
    }

    /**
     * Throws unless a subclass overrides supportsStartDelay to return true; the base returns false
     * and fadeTransition's returns true.
     */
    public ValueTransition setStartDelay(long startDelay) {
      if(!supportsStartDelay())
        throw new RuntimeException(String.format("This %s instance doesn't support start delay", this.getClass().getSimpleName()));

      mAnimator.setStartDelay(startDelay);
      return this;
    }

    public boolean supportsStartDelay() { return false; }

  }

  /**
   * Runs prebuilt animators without retargeting them. The views passed to animateIn and animateOut
   * are ignored, so each animator must already hold its targets. A null animator for a direction
   * completes at once through the base class.
   */
  public static class AnimatorTransition extends Transition {

    private Animator mInAnimator;
    private Animator mOutAnimator;

    public AnimatorTransition(Animator inAnimator, Animator outAnimator) {
      mInAnimator = inAnimator;
      mOutAnimator = outAnimator;
    }

    /**
     * Removes itself from whichever animator fired, so the in and out animators each drop this
     * listener after one run.
     */
    protected Animator.AnimatorListener listenerForCallbacks(final TransitionCallbacks callbacks) {
      return new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          animation.removeListener(this);
          callbacks.onComplete();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          animation.removeListener(this);
          callbacks.onComplete();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      };
    }

    @Override
    public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
      if (mInAnimator != null) {
        mInAnimator.addListener(listenerForCallbacks(callbacks));
        mInAnimator.start();
      } else
        super.animateIn(oldView, newView, callbacks);
    }

    @Override
    public void animateOut(View oldView, View newView, TransitionCallbacks callbacks) {
      if (mOutAnimator != null) {
        mOutAnimator.addListener(listenerForCallbacks(callbacks));
        mOutAnimator.start();
      } else
        super.animateOut(oldView, newView, callbacks);
    }

  }

  /**
   * Each call posts the stack's completion work, so a transition that calls it more than once
   * repeats that work.
   */
  public interface TransitionCallbacks {
    void onComplete();
  }

  /**
   * No-op NavigationObserver, so a subclass overrides only the hooks it needs.
   */
  public static class SimpleNavigationObserve implements NavigationObserver {

    @Override
    public void beforePush(Controller fromController, Controller toController, Transition transition) { }

    @Override
    public void afterPush(Controller fromController, Controller toController, Transition transition) { }

    @Override
    public void beforePop(Controller fromController, Controller toController, Transition transition) { }

    @Override
    public void afterPop(Controller fromController, Controller toController, Transition transition) { }

  }

  /**
   * For pushes, fromController is the previous top, or null on an empty stack. For pops,
   * fromController is the leaving controller. Removals without animation pass a null transition.
   */
  public interface NavigationObserver {
    void beforePush(Controller fromController, Controller toController, Transition transition);
    void afterPush(Controller fromController, Controller toController, Transition transition);
    void beforePop(Controller fromController, Controller toController, Transition transition);
    void afterPop(Controller fromController, Controller toController, Transition transition);
  }

  // Stack that throws whenever a removal leaves it empty
  private static final class ProtectedStack<T> extends Stack<T> {

    /**
     * The element is already gone when the exception is thrown, so a pop that empties the stack
     * leaves it empty.
     */
    @Override
    public T pop() {
      synchronized (this) {
        T t = super.pop();
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
        return t;
      }
    }

    @Override
    public void removeElementAt(int index) {
      synchronized (this) {
        super.removeElementAt(index);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
      }
    }

    @Override
    public boolean removeElement(Object obj) {
      synchronized (this) {
        boolean res = super.removeElement(obj);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
        return res;
      }
    }

    @Override
    public boolean remove(Object obj) {
      boolean res = super.remove(obj);
      if (size() <= 0) {
        throw new RuntimeException("Empty controller stack");
      }
      return res;
    }

    @Override
    public T remove(int index) {
      synchronized (this) {
        T res = super.remove(index);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
        return res;
      }
    }

    @Override
    public boolean removeAll(Collection<?> c) {
      synchronized (this) {
        boolean res = super.removeAll(c);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
        return res;
      }
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
      synchronized (this) {
        boolean res = super.removeIf(filter);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
        return res;
      }
    }

    /**
     * replaceAll keeps the size, so this check only fires when the stack was already empty.
     */
    @Override
    public void replaceAll(UnaryOperator<T> operator) {
      synchronized (this) {
        super.replaceAll(operator);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
      }
    }

    /**
     * Removing all elements always leaves size 0, so this method and clear always end by throwing.
     */
    @Override
    public void removeAllElements() {
      synchronized (this) {
        super.removeAllElements();
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
      }
    }

    @Override
    public void clear() {
      super.clear();
      if (size() <= 0) {
        throw new RuntimeException("Empty controller stack");
      }
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
      synchronized (this) {
        super.removeRange(fromIndex, toIndex);
        if (size() <= 0) {
          throw new RuntimeException("Empty controller stack");
        }
      }
    }

  }

  /**
   * Declared as Stack but backed by ProtectedStack, so any removal through this field that empties
   * it throws. Index 0 is the bottom and the last element is the top.
   */
  private final Stack<Entry> mControllersStack = new ProtectedStack<>();
  /**
   * A HashSet: adding the same observer twice registers it once, and notification order follows
   * hash iteration, not registration order.
   */
  private final Set<NavigationObserver> mNavigationObservers = new HashSet<>();
  /**
   * Each controller view pushed here is added to this container, and its child order decides which
   * view draws on top.
   */
  private final AbsoluteLayout mContainerView;

  public ControllerStack(AbsoluteLayout containerView) {
    this.mContainerView = containerView;
  }

  public Controller getPoppingController() {
    return mPoppingController;
  }

  /**
   * The ObjectAnimator starts with a null target, so each animateIn or animateOut sets the view.
   * Each call returns a fresh instance. An entry stores it and pop reuses the same animator in
   * reverse, fading the leaving view from 1 to 0 over 300 ms.
   */
  public static ValueTransition fadeTransition() {
    ValueTransition transition = new ValueTransition(ObjectAnimator.ofFloat(null, "alpha", 0f, 1f)) {

      @Override
      public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
        // Alpha goes to 0 before starting, so the new view, already attached by addController, is
        // not drawn fully opaque before the first frame.
        newView.setAlpha(0);
        super.animateIn(oldView, newView, callbacks);
      }

      @Override
      public void animateOut(View oldView, View newView, TransitionCallbacks callbacks) {
        super.animateOut(oldView, newView, callbacks);
      }

      @Override
      public boolean supportsStartDelay() {
        return true;
      }

    }.setDuration(300);
    transition.getAnimator().setInterpolator(new DecelerateInterpolator());
    return transition;
  }

  /**
   * Horizontal slide: animateIn moves the new view in from the right while the old one leaves to
   * the left, and animateOut mirrors it. oldView must be non-null and attached, since its parent's
   * width sets the distance.
   */
  public static Transition wizardScreenTransition() {
    return new Transition() {
      @Override
      public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
        float width = ((View)oldView.getParent()).getWidth();

        // With a parent 1080 wide, the new view's translationX runs 1080 to 0 and the old view's 0
        // to -1080, played together.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(newView, "translationX", width, 0), ObjectAnimator.ofFloat(oldView, "translationX", 0, -width)};
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            callbacks.onComplete();
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            callbacks.onComplete();
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }
        });
        animatorSet.start();
      }

      @Override
      public void animateOut(View oldView, View newView, TransitionCallbacks callbacks) {
        float width = ((View)oldView.getParent()).getWidth();

        // In pop, oldView is the revealed previous view returning from -width to 0, and newView is
        // the leaving view sliding out to +width.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(oldView, "translationX", -width, 0), ObjectAnimator.ofFloat(newView, "translationX", 0, width)};
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            callbacks.onComplete();
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            callbacks.onComplete();
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }
        });
        animatorSet.start();
      }

    };
  }

  /**
   * An instance method rather than static, because the slide distance reads this stack's container
   * height when the animation starts.
   */
  public Transition fadeSlideBottomTransition() {
    return new Transition() {
      private static final float SLIDE_FACTOR = 0.1f;
      private static final long DURATION = 250;

      @Override
      public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
        ObjectAnimator appear = ObjectAnimator.ofFloat(newView, "alpha", 0f, 1f);
        appear.setStartDelay(20);

        newView.setAlpha(0);

        // With SLIDE_FACTOR 0.1 and a container 2000 high, the view starts 200 below its place and
        // rises to 0 while fading in after a 20 ms delay. AnimatorSet.setDuration gives both
        // children 250 ms.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(newView, "translationY", mContainerView.getHeight() * SLIDE_FACTOR, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(DURATION);
        animatorSet.playTogether(appear, slideIn);
        animatorSet.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            callbacks.onComplete();
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            callbacks.onComplete();
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }
        });
        animatorSet.start();
      }

      @Override
      public void animateOut(View oldView, View newView, TransitionCallbacks callbacks) {
        // Fades from the view's current alpha rather than from 1, so a partly faded view continues
        // from where it is.
        ObjectAnimator appear = ObjectAnimator.ofFloat(newView, "alpha", newView.getAlpha(), 0);
        appear.setStartDelay(20);

        ObjectAnimator slideOut = ObjectAnimator.ofFloat(newView, "translationY", 0, mContainerView.getHeight() * SLIDE_FACTOR);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(DURATION);
        animatorSet.playTogether(appear, slideOut);
        animatorSet.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            callbacks.onComplete();

            // Restores alpha 1 and zero offset after completing, deferred through
            // Promise.runLater, so the same view is in its normal state if it is shown again.
            Promise.runLater(new Runnable() {
              @Override
              public void run() {
                newView.setAlpha(1);
                newView.setTranslationY(0);
              }
            });
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            callbacks.onComplete();

            Promise.runLater(new Runnable() {
              @Override
              public void run() {
                newView.setAlpha(1);
                newView.setTranslationY(0);
              }
            });
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }
        });
        animatorSet.start();
      }

    };
  }

  public ViewGroup getContainerView() {
    return mContainerView;
  }

  /**
   * Returns null on an empty stack; otherwise it returns the controller of the last pushed entry.
   */
  public Controller getTopController() {
    if (mControllersStack.size() > 0)
      return mControllersStack.peek().controller;
    else
      return null;
  }

  /**
   * Push overloads keep the current top below the new entry; replace overloads drop it once the
   * new controller has appeared. The two-argument forms animate.
   */
  public Promise<Controller> push(Controller controller, Transition transition) {
    return addController(controller, transition, false, true);
  }

  public Promise<Controller> push(Controller controller, Transition transition, boolean animate) {
    return addController(controller, transition, false, animate);
  }

  public Promise<Controller> replace(Controller controller, Transition transition) {
    return addController(controller, transition, true, true);
  }

  public Promise<Controller> replace(Controller controller, Transition transition, boolean animate) {
    return addController(controller, transition, true, animate);
  }

  /**
   * Lifecycle order for the new controller: beforePush, then willAppear after the entry is pushed,
   * then didAppear and afterPush in the posted completion. With replace, the old top gets
   * beforePop first and afterPop after its entry is dropped. The promise finishes with the
   * controller at the end of that completion.
   */
  private Promise<Controller> addController(final Controller controller, Transition transition, final boolean replace, boolean animate) {
    final View controllerView = controller.getView();
    if (controllerView != null) {
      // A view already in the container stays there; otherwise it is added at full size. Either
      // way it is brought to front so it draws above the previous top during the transition.
      if (controllerView.getParent() != mContainerView) {
        controllerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContainerView.addView(controllerView);
      }

      mContainerView.bringChildToFront(controllerView);
    }

    controller.setControllerStack(this);

    // Read before the push, so this is the controller being covered or replaced.
    final Controller prevController = getTopController();
    final Entry newEntry = new Entry(controller, transition);
    final Entry prevEntry = mControllersStack.size() > 0 ? mControllersStack.peek() : null;

    if (replace && prevEntry != null) {
      prevEntry.controller.beforePop();

      for (final NavigationObserver observer : mNavigationObservers)
        observer.beforePop(prevEntry.controller, controller, transition);
    }

    controller.beforePush();

    for (final NavigationObserver observer : mNavigationObservers)
      observer.beforePush(prevEntry != null ? prevEntry.controller : null, controller, transition);

    mControllersStack.push(newEntry);

    controller.willAppear();

    if (prevController != null)
      prevController.willDisappear();

    final View prevView = prevController != null ? prevController.getView() : null;
    // Interaction on the new controller stays off until completion, so it cannot be used
    // mid-transition.
    controller.setInteractionDisabled(true);

    // Finished explicitly by the completion runnable through promise.finish(controller).
    Promise<Controller> promise = new Promise<Controller>() {
      @Override
      protected Controller execute() {
        return null;
      }
    };

    final Runnable completion = new Runnable() {
      @Override
      public void run() {
        if (prevController != null)
          prevController.didDisappear();

        controller.didAppear();
        controller.setInteractionDisabled(false);

        // Overlay controllers leave the covered view in the container, so it stays visible
        // underneath; a replaced controller's view goes even under an overlay.
        if (prevView != null && (replace || !controller.isScreenOverlay()))
          mContainerView.removeView(prevView);

        // The replaced entry now sits below newEntry, so removeLastEntry finds it by identity. The
        // new entry keeps the stack from emptying.
        if (replace && prevEntry != null) {
          removeLastEntry(prevEntry);

          prevEntry.controller.afterPop();

          for (final NavigationObserver observer : mNavigationObservers)
            observer.afterPop(prevEntry.controller, controller, transition);
        }

        controller.afterPush();

        for (final NavigationObserver observer : mNavigationObservers)
          observer.afterPush(prevEntry != null ? prevEntry.controller : null, controller, transition);

        promise.finish(controller);
      }
    };

    // Both branches post completion through a new Handler on the calling thread's Looper, so
    // completion runs after this method has returned the promise, even without animation. This
    // requires a calling thread with a Looper.
    if (animate) {
      newEntry.transition.animateIn(prevView, controllerView, new TransitionCallbacks() {
        @Override
        public void onComplete() {
          new Handler().post(completion);
        }
      });
    } else
      new Handler().post(completion);

    return promise;
  }

  public Promise<Controller> replaceN(int n, Controller controller, Transition transition) {
    return replaceN(n, controller, transition, false);
  }

  /**
   * n is clamped to 0..size, n-1 entries are popped without animation, and the resulting top is
   * replaced, so n entries are replaced in total. Example: with [A,B,C,D] and n 2, D is popped and
   * C replaced by X, giving [A,B,X]. Unlike replace, the three-argument form does not animate.
   */
  public Promise<Controller> replaceN(int n, Controller controller, Transition transition, boolean animate) {
    n = Math.min(n, mControllersStack.size());
    n = Math.max(0, n);

    removeNControllers(n - 1);

    return addController(controller, transition, true, animate);
  }

  /**
   * Pushes with animation, then, once that push completes, removes older entries from the bottom
   * up without animation until only the new controller remains. The returned promise finishes
   * after that cleanup, not after the push.
   */
  public Promise<Controller> replaceAll(final Controller controller, Transition transition) {
    final Promise<Controller> promise = push(controller, transition);
    final Promise<Controller> res = Promise.dummyPromise();

    promise.onCompletion(new Promise.Callback<Controller>() {
      @Override
      public void run() {
        Controller prevController = null;

        while (mControllersStack.size() > 1) {
          final Entry entry = mControllersStack.remove(0);

          entry.controller.beforePop();

          for (final NavigationObserver observer : mNavigationObservers)
            observer.beforePop(entry.controller, prevController, null);

          entry.controller.willDisappear();
          // The entry is already off the stack, so the controller keeps this stack reference only
          // if another remaining entry still holds it.
          entry.controller.setControllerStack(contains(entry.controller) ? ControllerStack.this : null);
          entry.controller.didDisappear();

          mContainerView.removeView(entry.controller.getView());

          for (final NavigationObserver observer : mNavigationObservers)
            observer.afterPop(entry.controller, prevController, null);

          entry.controller.afterPop();

          prevController = entry.controller;
        }

        res.finish(controller);
      }
    });

    return res;
  }

  /**
   * Fails without change when one or no entry remains, so the bottom controller stays. Otherwise
   * the top leaves at once and the one below gets willAppear. animateOut then runs with the given
   * transition, or else the one the entry was pushed with. The rest of the lifecycle runs in a
   * posted completion that finishes the promise with null.
   */
  public Promise pop(Transition transition) {
    final Controller controller = getTopController();

    if (mControllersStack.size() <= 1) {
      mPoppingController = null;
      return Promise.failurePromise(null);
    }

    final Promise promise = Promise.dummyPromise();

    controller.beforePop();
    final Entry entry = mControllersStack.pop();

    mPoppingController = entry.controller;

    final View currentView = entry.controller.getView();
    final Transition finalTransition = transition != null ? transition : entry.transition;

    final Entry prevEntry = !mControllersStack.empty() ? mControllersStack.peek() : null;

    for (final NavigationObserver observer : mNavigationObservers)
      observer.beforePop(entry.controller, prevEntry != null ? prevEntry.controller : null, finalTransition);

    View prevView = null;

    if (prevEntry != null) {
      prevView = prevEntry.controller.getView();
      // A covered view removed by a non-overlay push has no parent. It is re-added, and since
      // addView puts it on top, the leaving view is brought back in front so it animates over it.
      if (prevView != null && prevView.getParent() == null) {
        mContainerView.addView(prevView);
        mContainerView.bringChildToFront(currentView);
      }

      prevEntry.controller.willAppear();
    }

    entry.controller.willDisappear();
    controller.setInteractionDisabled(true);

    finalTransition.animateOut(prevView, currentView, new TransitionCallbacks() {
      @Override
      public void onComplete() {
        // Posted through a Handler so this work runs after the transition's callback returns, even
        // for the base Transition, which completes synchronously.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            controller.setInteractionDisabled(false);
            entry.controller.setControllerStack(contains(entry.controller) ? ControllerStack.this : null);
            entry.controller.didDisappear();
            // The new top after the pop, which already got willAppear before the animation.
            getTopController().didAppear();

            // A controller without a view has nothing to remove.
            boolean hasParent = currentView == null || currentView.getParent() != null;
            // Removal goes through the view's actual parent, which need not be the container.
            if (!hasParent)
              EventLogger.debugLog("Null parent after animateOut: " + entry.controller.getName());
            else if (currentView != null)
              ((ViewGroup)currentView.getParent()).removeView(currentView);

            entry.controller.afterPop();

            for (final NavigationObserver observer : mNavigationObservers)
              observer.afterPop(entry.controller, prevEntry != null ? prevEntry.controller : null, finalTransition);

            promise.finish(null);
          }
        });
      }
    });

    // Runs right after animateOut starts, so getPoppingController returns null by the time
    // completion runs.
    mPoppingController = null;
    return promise;
  }

  public Promise pop() {
    return pop(null);
  }

  /**
   * n entries leave: n-1 from the top without animation, then one through pop with the transition.
   * Example: 5 entries and n 3 leave 2. Since removeNControllers stops at one entry, the final pop
   * can still fail.
   */
  public Promise popN(int n, Transition transition) {
    if (n <= 0) {
      return Promise.failurePromise(null);
    } else {
      removeNControllers(n - 1);
      return pop(transition);
    }
  }

  public Promise popN(int n) {
    return popN(n, null);
  }

  /**
   * Removes the entries between index and the top while leaving the top in place, then pops the
   * top with the transition. With 5 entries and index 1, n is 2: indices 3 and 2 go, then the old
   * top, so index 1 ends on top. The index of the top leaves the stack as it is.
   */
  public Promise popTo(int index, Transition transition) {
    // A negative index fails without change.
    if (index < 0) {
      return Promise.failurePromise(null);
    } else if (index == size() - 1) {
      return Promise.successPromise(null);
    } else {
      int n = size() - index - 2;
      while (n > 0) {
        // size()-2 is always the entry just below the top, and remove(int) detaches a non-top
        // entry without animation.
        remove(size() - 2);

        --n;
      }

      return pop(transition);
    }
  }

  public Promise popTo(int index) {
    return popTo(index, null);
  }

  /**
   * Uses indexOf, so the topmost entry holding the controller is the target; an absent controller
   * fails.
   */
  public Promise popTo(Controller controller, Transition transition) {
    int index = indexOf(controller);
    return index > -1 ? popTo(index, transition) : Promise.failurePromise(null);
  }

  public Promise popTo(Controller controller) {
    return popTo(controller, null);
  }

  /**
   * Compares by identity from the top down, so a controller held by several entries gives its
   * highest index.
   */
  public int indexOf(Controller controller) {
    for (int i = mControllersStack.size() - 1; i >= 0; --i) {
      if (mControllersStack.get(i).controller == controller)
        return i;
    }

    return -1;
  }

  /**
   * Pops up to n entries from the top without animation and stops when one entry remains, so an n
   * above size-1 removes all but the bottom. Each removed controller gets beforePop,
   * willDisappear, didDisappear and afterPop, with observers notified around the view removal. The
   * new top gets no willAppear or didAppear here.
   */
  public void removeNControllers(int n) {
    int removed = 0;
    while (removed < n && mControllersStack.size() > 1) {
      final Entry entry = mControllersStack.pop();

      final Controller prevController = !mControllersStack.empty() ? mControllersStack.peek().controller : null;

      entry.controller.beforePop();

      for (final NavigationObserver observer : mNavigationObservers)
        observer.beforePop(entry.controller, prevController, null);

      entry.controller.willDisappear();
      // contains checks only the remaining entries, so the controller keeps this stack reference
      // only while another entry still holds it.
      entry.controller.setControllerStack(contains(entry.controller) ? ControllerStack.this : null);
      entry.controller.didDisappear();

      mContainerView.removeView(entry.controller.getView());

      for (final NavigationObserver observer : mNavigationObservers)
        observer.afterPop(entry.controller, prevController, null);

      entry.controller.afterPop();

      ++removed;
    }
  }

  /**
   * Does nothing if the controller is absent; otherwise its topmost entry is removed.
   */
  public void remove(Controller controller) {
    if (!contains(controller))
      return;

    int index = indexOf(controller);
    remove(index);
  }

  /**
   * The top goes through pop with its stored transition. Any other index is removed at once
   * without willDisappear or didDisappear, with its stack reference cleared and its view taken out
   * of the container.
   */
  public void remove(int index) {
    if (index == size() - 1) {
      pop(null);
    } else {
      final Entry entry = mControllersStack.remove(index);

      final Controller removedController = entry.controller;

      removedController.beforePop();

      for (final NavigationObserver observer : mNavigationObservers)
        observer.beforePop(entry.controller, removedController, null);

      removedController.setControllerStack(null);

      mContainerView.removeView(removedController.getView());

      for (final NavigationObserver observer : mNavigationObservers)
        observer.afterPop(entry.controller, removedController, null);

      removedController.afterPop();
    }
  }

  /**
   * Adds an entry at index, from 0 to size, without touching views. Only beforePush and the
   * observers' beforePush run, and prevEntry is the entry that will sit directly below. Throws if
   * the controller is already in the stack.
   */
  public void insert(int index, Controller controller, Transition transition) {
    if (contains(controller))
      throw new RuntimeException("Attempting to insert an existing controller");

    Entry entry = new Entry(controller, transition);
    Entry prevEntry = index == 0 ? null : mControllersStack.get(index - 1);

    controller.setControllerStack(this);

    controller.beforePush();

    for (final NavigationObserver observer : mNavigationObservers)
      observer.beforePush(prevEntry != null ? prevEntry.controller : null, controller, transition);

    mControllersStack.insertElementAt(entry, index);
  }

  /**
   * Removes entries start to end-1, each time at index start, because every removal shifts later
   * entries down; the loop count is capped by the original size. Example: [A,B,C,D], start 1, end
   * 3 removes B then C, then inserts X to give [A,X,D], and the promise succeeds at once. If the
   * range reached the top, start equals the new size and the controller is pushed with animation
   * instead.
   */
  public Promise<Controller> replaceRange(int start, int end, Controller controller, Transition transition) {
    final int originalSize = mControllersStack.size();
    for (int i = start; i < end && i < originalSize; i++) {
      final Entry entry = mControllersStack.remove(start);

      final Controller removedController = entry.controller;

      removedController.beforePop();

      for (final NavigationObserver observer : mNavigationObservers)
        observer.beforePop(entry.controller, removedController, null);

      removedController.setControllerStack(null);

      mContainerView.removeView(removedController.getView());

      for (final NavigationObserver observer : mNavigationObservers)
        observer.afterPop(entry.controller, removedController, null);

      removedController.afterPop();
    }

    if (start == mControllersStack.size())
      return push(controller, transition);
    else {
      insert(start, controller, transition);
      return Promise.successPromise(controller);
    }
  }

  public int size() {
    return mControllersStack.size();
  }

  /**
   * Negative indexes count from the top: -1 is the top and -size the bottom. The cast to T is
   * unchecked, so a wrong type surfaces as a ClassCastException where the result is used.
   */
  public <T extends Controller> T getController(int index) {
    if (index < 0)
      index += mControllersStack.size();
    return (T) mControllersStack.get(index).controller;
  }

  /**
   * Null observers are ignored.
   */
  public void addNavigationObserver(NavigationObserver observer) {
    if (observer == null)
      return;
    mNavigationObservers.add(observer);
  }

  public void removeNavigationObserver(NavigationObserver observer) {
    if (observer == null)
      return;
    mNavigationObservers.remove(observer);
  }

  public boolean contains(Controller controller) {
    for (Entry entry : mControllersStack)
      if (entry.controller == controller)
        return true;
    return false;
  }

  /**
   * Matches the entry object itself, searching from the top, and removes only the first match.
   */
  private void removeLastEntry(Entry entry) {
    for (int i = mControllersStack.size() - 1; i >= 0; --i)
      if (mControllersStack.get(i) == entry) {
        mControllersStack.remove(i);
        break;
      }
  }

}
