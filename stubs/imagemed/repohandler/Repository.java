// Stand-in for the platform's repositories: CACHE is <DATA_ROOT>/cache.
package imagemed.repohandler;

public enum Repository {
	CACHE
}
