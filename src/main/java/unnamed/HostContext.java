package unnamed;

// what a view is hosted in
public interface HostContext {
}
