package br.gov.pi.tce.sagres.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Exemplo de uso: cria no H2 em memória a tabela PESSOA com três nomes e mostra o relatório simples
 * no JasperViewer. Os testes usam o mesmo banco e os mesmos relatórios.
 */
public class Exemplo {

	public static final String DIR = "target/test-classes/";
	public static final String CONSULTA = "SELECT NOME FROM PESSOA ORDER BY ID";
	public static final String DRIVER = "org.h2.Driver";

	public static void main(String[] args) throws Exception {
		// Sob exec:java as classes vêm de um URLClassLoader, que o compilador dos relatórios não vê.
		StringBuilder classpath = new StringBuilder();
		// This cast throws ClassCastException if the class loader is not a URLClassLoader.
		for (URL jar : ((URLClassLoader) Exemplo.class.getClassLoader()).getURLs()) {
			// Each entry is a filesystem path followed by the path separator; the trailing
			// separator is harmless.
			classpath.append(new File(jar.toURI())).append(File.pathSeparator);
		}
		DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.compiler.classpath", classpath.toString());
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
		// without it the tables would vanish when preparaBanco closes its connection.
		String url = "jdbc:h2:mem:exemplo;DB_CLOSE_DELAY=-1";
		preparaBanco(url);
		ExibeRelThread exibeRel = new ExibeRelThread("exemplo");
		exibeRel.exibeRelatorioSimples(CONSULTA, DIR + "relatorio", new HashMap(), url, DRIVER, "sa", "", false);
		exibeRel.start(null);
	}

	/**
	 * Cria as tabelas PESSOA (Ana, Bruno, Carla) e ITEM (Caneta, Papel) e compila os relatórios.
	 */
	public static void preparaBanco(String url) throws SQLException, JRException {
		Connection con = DriverManager.getConnection(url, "sa", "");
		// This works only once per database, because a second run fails since the tables already
		// exist.
		con.createStatement().execute("CREATE TABLE PESSOA (ID INT, NOME VARCHAR(40)); CREATE TABLE ITEM (DESCRICAO VARCHAR(40))");
		PreparedStatement pessoa = con.prepareStatement("INSERT INTO PESSOA VALUES (?, ?)");
		PreparedStatement item = con.prepareStatement("INSERT INTO ITEM VALUES (?)");
		String[] nomes = {"Ana", "Bruno", "Carla"};
		for (int i = 0; i < nomes.length; i++) {
			// The IDs 0, 1 and 2 follow the array order, so CONSULTA returns Ana, Bruno, Carla.
			pessoa.setInt(1, i);
			pessoa.setString(2, nomes[i]);
			pessoa.execute();
		}
		for (String descricao : new String[] {"Caneta", "Papel"}) {
			item.setString(1, descricao);
			item.execute();
		}
		con.close();
		// Each call writes a .jasper file next to its .jrxml; the reports are then referred to by
		// name without the extension.
		JasperCompileManager.compileReportToFile(DIR + "item.jrxml");
		JasperCompileManager.compileReportToFile(DIR + "relatorio.jrxml");
	}
}
