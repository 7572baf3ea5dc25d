// Stand-in for a bundled JSON library's options.
package config

class JsonOptions
