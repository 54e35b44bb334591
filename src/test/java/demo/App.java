package demo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A small program that the end-to-end tests run with the agent. It does its work at once: it makes
 * a proxy class (which only the agent's class-load filter leaves out) and greets, telling whether
 * the agent patched its classes. Arguments: "sleep MS" idles after the greeting, a last "oom"
 * nearly exhausts the heap and goes on.
 */
public class App {
    public static void main(String[] args) throws Exception {
        args = args.length == 0 ? new String[] {""} : args;
        Proxy.newProxyInstance(App.class.getClassLoader(), new Class<?>[] {Runnable.class}, (proxy, method, arguments) -> null);
        System.out.println("hello from demo " + new Greeter().greet() + (Greeter.class.getDeclaredFields().length > 0 ? " (patched)" : ""));
        if (args.length > 1 && args[0].equals("sleep")) {
            Thread.sleep(Long.parseLong(args[1]));
        }
        if (args[args.length - 1].equals("oom")) {
            Thread.sleep(500);
            List<long[]> hog = new ArrayList<>();
            try {
                while (true) {
                    hog.add(new long[64 * 1024]);
                }
            } catch (OutOfMemoryError e) {
                hog = null;
            }
            System.out.println("survived " + new AfterOom());
            Thread.sleep(1000);
        }
    }

    static class AfterOom {
        @Override
        public String toString() {
            return "the heap running out";
        }
    }

    static class World {
        @Override
        public String toString() {
            return "world";
        }
    }

    static class Greeter {
        String greet() {
            return new World().toString();
        }

        String neverCalled() {
            return "never";
        }
    }
}
