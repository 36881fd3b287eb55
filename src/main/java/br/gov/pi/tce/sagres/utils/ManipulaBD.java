package br.gov.pi.tce.sagres.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Acesso ao banco de dados pelo JDBC: conecta pelo driver e url informados, consulta e desconecta.
 */
public class ManipulaBD {

	private Connection connection;
	private ResultSet rs;

	public ManipulaBD(String login, String senha, String url, String driver) throws ClassNotFoundException, SQLException {
		// Loads the driver class by name, so a driver missing from the classpath fails here with
		// ClassNotFoundException before any connection is tried.
		Class.forName(driver);
		connection = DriverManager.getConnection(url, login, senha);
	}

	public ManipulaBD(String url, String driver) throws ClassNotFoundException, SQLException {
		// Passes null login and password, so any credentials must come from the url.
		this(null, null, url, driver);
	}

	/**
	 * Executa a consulta e guarda suas linhas num CachedRowSet, que continua legível depois de desconecta().
	 */
	public void consulta(String query) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			// populate copies every row into memory, so the whole result has to fit in memory.
			crs.populate(stmt.executeQuery(query));
			rs = crs;
		} finally {
			// Closing the statement also closes the ResultSet from executeQuery; rs already holds
			// its own copy of the rows.
			stmt.close();
		}
	}

	public ResultSet getRs() {
		// Null until a consulta succeeds; a failed consulta keeps the previous value.
		return rs;
	}

	public Connection getConnection() {
		return connection;
	}

	public void desconecta() throws SQLException {
		connection.close();
	}
}
