package br.gov.pi.tce.sagres.utils.objdatasource;

import java.util.Collection;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Fonte de dados do relatório sobre uma coleção de objetos: cada propriedade do objeto é um campo.
 */
public class ColecaoDataSource extends JRBeanCollectionDataSource {

	/**
	 * Each element of the collection becomes one report row.
	 */
	public ColecaoDataSource(Collection colecao) {
		super(colecao);
	}
}
